package com.lorvilia.network

/**
 * The authorization code the WeChat app hands back, sent as {"code": ...}.
 */
data class WechatLoginRequest(
    val code: String,
)
