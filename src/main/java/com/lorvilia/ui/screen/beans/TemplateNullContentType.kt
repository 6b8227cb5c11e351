package com.lorvilia.ui.screen.beans

// Default content type for template items: none
object TemplateNullContentType : (Any?) -> Nothing? {
    /**
     * Every template row gets a null content type, so any row slot can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
