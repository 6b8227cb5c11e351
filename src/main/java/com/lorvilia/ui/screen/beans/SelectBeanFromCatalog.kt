/*
 * Selection callback for a catalog result: invoking it marks the bean as selected, fills the
 * display name from defaultDisplayName and clears any earlier error.
 */
package com.lorvilia.ui.screen.beans

import com.lorvilia.network.BeanCatalogDto

internal class SelectBeanFromCatalog(
    private val bean: BeanCatalogDto,
    private val selectedBean: androidx.compose.runtime.MutableState<BeanCatalogDto?>,
    private val displayName: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedBean.value = bean
        displayName.value = defaultDisplayName(bean)
        error.value = null
    }
}
