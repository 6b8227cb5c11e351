package com.lorvilia.ui.screen.beans

// Default content type for catalog items: none
object CatalogNullContentType : (Any?) -> Nothing? {
    /**
     * Every catalog row gets a null content type, so any row slot can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
