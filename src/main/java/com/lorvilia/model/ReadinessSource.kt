package com.lorvilia.model

/** 设备就绪状态的来源：列表、状态或未经验证。 */
enum class ReadinessSource { LIST, STATE, UNVERIFIED }
