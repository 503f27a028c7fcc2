/*
 * Holds WeChat login constants and checks the app ID supplied by the page.
 */
package com.dalbenix.jinnianenglish.wechat

/** 微信登录配置（AppID 由服务端 app-config 下发） */
object WeChatLoginConfig {
    /** 鸿蒙 BundleID */
    const val HARMONY_BUNDLE_ID = "com.dalbenix.jinnianenglish"

    /** 鸿蒙平台标识符 */
    const val HARMONY_PLATFORM_IDENTIFIER = "YOUR_HARMONY_PLATFORM_IDENTIFIER"

    /** 微信开放平台主应用签名（release 证书 MD5） */
    const val WECHAT_CERT_MD5 = "fccb09bbb58ec9ddf3d37002bdc2f81a"

    /** debug 证书 MD5 */
    const val DEBUG_CERT_MD5 = "7e558441ffcdc82ba9e8558997698447"

    const val RELEASE_APK_PATH_HINT = "app/release/app-release.apk"
    const val DEBUG_APK_PATH_HINT = "app/build/outputs/apk/debug/app-debug.apk"

    /**
     * 备案材料中的 APK 文件 MD5（勿填微信开放平台）
     */
    const val ICP_APK_FILE_MD5 = "95006eba9aa76815bce36fcb28f9c064"

    /**
     * Trims the value and throws IllegalStateException when it is null or blank; for example " abc
     * " returns "abc", and the bridge catches the throw.
     */
    fun requireAppId(appId: String?): String {
        val value = appId?.trim().orEmpty()
        if (value.isEmpty()) {
            throw IllegalStateException("未配置微信 AppID，请先拉取服务端 app-config")
        }
        return value
    }
}
