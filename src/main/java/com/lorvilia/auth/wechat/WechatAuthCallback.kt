/*
 * Hands WeChat authorization outcomes from onAuthorized and onFailure to whoever is collecting
 * results. Nothing is replayed, so outcomes that arrive before anyone collects are lost.
 */
package com.lorvilia.auth.wechat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WechatAuthCallback {
    /**
     * With no collector an emission is dropped. The one-slot buffer lets tryEmit return without
     * suspending, but a second outcome emitted before the first is read is lost.
     */
    private val _results = MutableSharedFlow<Result<WechatAuthorizationResponse>>(replay = 0, extraBufferCapacity = 1)
    val results: SharedFlow<Result<WechatAuthorizationResponse>> = _results.asSharedFlow()

    fun onAuthorized(code: String, state: String?) {
        _results.tryEmit(Result.success(WechatAuthorizationResponse(code = code, state = state)))
    }

    fun onFailure(message: String) {
        _results.tryEmit(Result.failure(IllegalStateException(message)))
    }
}
