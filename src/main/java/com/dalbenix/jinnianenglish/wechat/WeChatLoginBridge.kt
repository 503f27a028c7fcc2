/*
 * Lets page JavaScript ask whether WeChat is installed, read this app's signature details and
 * start a WeChat login, with each reply a JSON string. Creating a bridge also binds its WebView to
 * the shared notifier, so later auth results are sent to this page. App IDs come from the page and
 * pass through requireAppId before use.
 */
package com.dalbenix.jinnianenglish.wechat

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/** WebView JS 与微信登录之间的桥接 */
class WeChatLoginBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    /**
     * The notifier holds one WebView, so the most recently created bridge receives the callbacks.
     */
    init {
        WeChatLoginJsNotifier.webView = webView
    }

    @JavascriptInterface
    fun isWeChatInstalled(appId: String?): String {
        return try {
            val installed = WeChatSdkHolder.isWeChatInstalled(activity, WeChatLoginConfig.requireAppId(appId))
            JSONObject()
                .put("installed", installed)
                .put("supported", true)
                .toString()
        } catch (e: IllegalStateException) {
            JSONObject()
                .put("installed", false)
                .put("supported", true)
                .put("message", e.message ?: "未配置 AppID")
                .toString()
        }
    }

    /** 返回本机签名 MD5，供控制台核对 / 开放平台包名签名配置 */
    @JavascriptInterface
    fun getAppSignatureMd5(): String {
        val packageManager = activity.packageManager
        val packageName = activity.packageName
        val md5 = WeChatAppSignHelper.getSignatureMd5(packageManager, packageName)
        WeChatAppSignHelper.logForOpenPlatform(packageManager, packageName)
        // The same digest is returned under three keys, alongside the configured values and match
        // flags.
        val isRelease = md5.equals(WeChatLoginConfig.WECHAT_CERT_MD5, ignoreCase = true)
        val isDebug = md5.equals(WeChatLoginConfig.DEBUG_CERT_MD5, ignoreCase = true)
        return JSONObject()
            .put("packageName", activity.packageName)
            .put("md5", md5)
            .put("signatureMd5", md5)
            .put("platformFillMd5", md5)
            .put("wechatCertMd5", WeChatLoginConfig.WECHAT_CERT_MD5)
            .put("icpApkFileMd5", WeChatLoginConfig.ICP_APK_FILE_MD5)
            .put("isReleaseSigning", isRelease)
            .put("isDebugSigning", isDebug)
            .put("debugApkPath", WeChatLoginConfig.DEBUG_APK_PATH_HINT)
            .toString()
    }

    @JavascriptInterface
    fun startWeChatLogin(state: String?, appId: String?): String {
        return try {
            val result = WeChatLoginManager.startLogin(activity, WeChatLoginConfig.requireAppId(appId))
            result.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "启动失败")
                .toString()
        }
    }
}
