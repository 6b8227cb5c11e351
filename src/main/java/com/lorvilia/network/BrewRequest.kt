/*
 * Request body naming the recipe to brew, sent under the recipe_key JSON key.
 */
package com.lorvilia.network

import com.google.gson.annotations.SerializedName

data class BrewRequest(
    @SerializedName("recipe_key") val recipeKey: String
)
