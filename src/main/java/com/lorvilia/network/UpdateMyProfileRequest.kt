/*
 * Data class holding only the locale string for a profile update request.
 */
package com.lorvilia.network

data class UpdateMyProfileRequest(
    val locale: String,
)
