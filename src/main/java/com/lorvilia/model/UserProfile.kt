package com.lorvilia.model

/** 用户基础资料：昵称、邮箱与头像 */
data class UserProfile(
    val nickname: String = "",
    val email: String = "",
    val avatarUrl: String? = null
)
