package com.lorvilia.model

/**
 * 用户偏好与设置。
 */
data class UserPreferences(
    // 默认偏好
    val defaultConcentration: Concentration = Concentration.LOW,
    val defaultTemperature: Temperature = Temperature.HOT,
    val milkPreference: MilkPreference = MilkPreference.NORMAL,
    // 语音
    val voiceInputEnabled: Boolean = true,
    val voiceOutputEnabled: Boolean = true,
    val voiceOutputStyle: VoiceOutputStyle = VoiceOutputStyle.SHORT,
    val voiceButtonMode: VoiceButtonMode = VoiceButtonMode.HOLD_TO_TALK,
    // 通知开关
    val brewCompleteNotify: Boolean = true,
    val deviceOfflineNotify: Boolean = true,
    val lowWaterNotify: Boolean = true,
    val lowBeansNotify: Boolean = true,
    val cleanReminderNotify: Boolean = true,
    val wasteBinNotify: Boolean = true
)
