/*
 * Exception whose message is required and never null.
 */
package com.lorvilia.network

class VoiceResultUnconfirmedException(override val message: String) : Exception(message)
