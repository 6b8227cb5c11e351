/*
 * Holds a bean's name and flavor keys, plus optional origin, process and roast keys.
 */
package com.lorvilia.model

data class BrewFlavorProfile(
    val beanName: String,
    val flavorKeys: List<String>,
    val originKeys: List<String> = emptyList(),
    val processKeys: List<String> = emptyList(),
    val roastKey: String? = null,
)
