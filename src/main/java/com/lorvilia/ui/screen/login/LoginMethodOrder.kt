/*
 * Orders available login methods: WeChat leads on Chinese systems, otherwise it follows Google.
 */
package com.lorvilia.ui.screen.login

import com.lorvilia.auth.LoginMethod

internal fun orderedLoginMethods(
    isChineseSystem: Boolean,
    googleAvailable: Boolean,
    wechatAvailable: Boolean,
): List<LoginMethod> = buildList {
    if (isChineseSystem && wechatAvailable) add(LoginMethod.WECHAT)
    if (googleAvailable) add(LoginMethod.GOOGLE)
    // The membership check keeps WeChat from appearing twice.
    if (wechatAvailable && LoginMethod.WECHAT !in this) add(LoginMethod.WECHAT)
}
