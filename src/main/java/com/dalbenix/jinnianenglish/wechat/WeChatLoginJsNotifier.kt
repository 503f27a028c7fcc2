/*
 * Delivers WeChat auth results to the bound WebView page by running a script that calls the page
 * handler or buffers the payload until the handler is ready.
 */
package com.dalbenix.jinnianenglish.wechat

import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

/** 微信授权回调通知页面 JS */
object WeChatLoginJsNotifier {
    private const val TAG = "WeChatLoginJsNotifier"

    /**
     * Volatile because a bridge sets it while results may be dispatched from another thread.
     */
    @Volatile
    var webView: WebView? = null

    fun dispatchAuthResult(payload: JSONObject) {
        val errCode = payload.optInt("errCode", -1)
        val hasCode = payload.optString("code").isNotBlank()
        Log.i(TAG, "dispatchAuthResult errCode=$errCode hasCode=$hasCode")
        println("📲 [WeChatLoginJsNotifier] dispatch errCode=$errCode hasCode=$hasCode")
        val view = webView
        if (view == null) {
            Log.w(TAG, "webView 未绑定，无法回调 JS")
            println("⚠️ [WeChatLoginJsNotifier] webView 未绑定")
            return
        }
        // The payload's JSON text is inlined as an object literal; when the handler is missing the
        // payload is pushed onto a window buffer array.
        val script =
            "(function(){try{var p=${payload};if(window.WeChatLogin&&window.WeChatLogin.onNativeAuthResult){" +
                "window.WeChatLogin.onNativeAuthResult(p);}else{window.__wechatAuthBuffer=window.__wechatAuthBuffer||[];" +
                "window.__wechatAuthBuffer.push(p);console.warn('[WeChatLogin] 回调已缓冲，等待 WeChatLogin 就绪',p);}}catch(e){" +
                "console.error('[WeChatLogin] native callback error',e);}})();"
        // Posting runs evaluateJavascript on the WebView's UI thread.
        view.post {
            view.evaluateJavascript(script, null)
        }
    }
}
