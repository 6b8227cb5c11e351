/*
 * Enumerates five working states: IDLE plus four named activities such as BREWING.
 */
package com.lorvilia.model

enum class WorkingState { IDLE, PREPARING, BREWING, CLEANING, HEATING }
