package com.lorvilia.auth.wechat

/**
 * Authorization code plus the state value returned alongside it.
 */
data class WechatAuthorizationResponse(
    val code: String,
    val state: String?,
)
