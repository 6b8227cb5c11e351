package com.lorvilia.model

/** Container status. */
enum class ContainerStatus { NORMAL, FULL }
