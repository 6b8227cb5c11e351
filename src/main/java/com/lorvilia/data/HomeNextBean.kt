/*
 * Holds one recommended drink's descriptive text fields as plain strings, keyed by id.
 */
package com.lorvilia.data

data class HomeNextBean(
    val id: String,
    val name: String,
    val meta: String,
    val flavors: String,
    val match: String,
    val reason: String,
    val comparison: String,
    val suitableDrinks: String,
)
