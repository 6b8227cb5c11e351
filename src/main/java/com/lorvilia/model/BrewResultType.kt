package com.lorvilia.model

/** 制作结果：成功 / 失败 / 取消 */
enum class BrewResultType { SUCCESS, FAILED, CANCELLED }
