/*
 * Member list envelope: ok flag, raw data tree, parsed members, error strings.
 */
package com.lorvilia.network

import com.google.gson.JsonElement

data class DeviceMembersResponse(
    val ok: Boolean?,
    val data: JsonElement?,
    val members: List<DeviceMemberDto>?,
    val error: String?,
    val message: String?,
)
