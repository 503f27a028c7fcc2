/*
 * Exposes two JavaScript-callable methods to the page in the given WebView. Each returns a JSON
 * string, and exceptions come back as a JSON object with a message. The final payment result
 * arrives later through WeChatPayJsNotifier, which construction points at this WebView.
 */
package com.dalbenix.jinnianenglish.wechatpay

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import org.json.JSONObject

/**
 * 微信原生支付 JS 桥
 */
class WeChatPayBridge(
    private val activity: Activity,
    private val webView: WebView
) {
    /**
     * Whichever bridge was constructed most recently decides where asynchronous pay results go; a
     * later bridge replaces the earlier WebView.
     */
    init {
        WeChatPayJsNotifier.webView = webView
    }

    @JavascriptInterface
    fun isWeChatInstalled(appId: String?): String {
        return try {
            val installed = WeChatSdkHolder.isWeChatInstalled(activity, WeChatPayConfig.requireAppId(appId))
            JSONObject()
                .put("installed", installed)
                .put("supported", true)
                .toString()
        } catch (e: IllegalStateException) {
            // A missing or blank AppID is reported as not installed instead of being thrown to the
            // page; supported stays true in both branches.
            JSONObject()
                .put("installed", false)
                .put("supported", true)
                .put("message", e.message ?: "未配置 AppID")
                .toString()
        }
    }

    @JavascriptInterface
    fun startWeChatPay(payParamsJson: String?, appId: String?): String {
        return try {
            // A null argument becomes an empty object, which startPay returns as a failure.
            // Malformed JSON throws and is caught below.
            val params = JSONObject(payParamsJson ?: "{}")
            val result = WeChatPayManager.startPay(activity, WeChatPayConfig.requireAppId(appId), params)
            result.toString()
        } catch (e: Exception) {
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "启动支付失败")
                .toString()
        }
    }
}
