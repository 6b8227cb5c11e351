/*
 * Pairs an id with the audio payload of one voice turn.
 */
package com.lorvilia.viewmodel

import com.lorvilia.network.ChatAudioPayload

data class PendingVoiceTurn(
    val id: String,
    val audio: ChatAudioPayload,
)
