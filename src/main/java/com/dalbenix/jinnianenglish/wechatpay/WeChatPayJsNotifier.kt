/*
 * Delivers a native payment result to the page by running a script in the bound WebView. The
 * script calls window.WeChatPay.onNativePayResult, or queues the payload in
 * window.__wechatPayBuffer when that handler isn't defined yet. Without a bound WebView the result
 * is only logged and dropped.
 */
package com.dalbenix.jinnianenglish.wechatpay

import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

/**
 * 将微信原生支付回调转发给 WebView。
 */
object WeChatPayJsNotifier {
    private const val TAG = "WeChatPayJsNotifier"

    /**
     * Volatile so that a write from one thread is visible to the thread dispatching a result.
     */
    @Volatile
    var webView: WebView? = null

    fun dispatchPayResult(payload: JSONObject) {
        val errCode = payload.optInt("errCode", -1)
        Log.i(TAG, "dispatchPayResult errCode=$errCode outTradeNo=${payload.optString("outTradeNo")}")
        println("💳 [WeChatPayJsNotifier] dispatch errCode=$errCode")

        val wv = webView
        if (wv == null) {
            Log.w(TAG, "webView 未绑定，无法回调 JS")
            println("⚠️ [WeChatPayJsNotifier] webView 未绑定")
            return
        }
        // The payload's JSON text is embedded as a JavaScript object literal, so the page receives
        // an object, not a string to parse.
        val js =
            "(function(){try{var p=${payload.toString()};" +
                "if(window.WeChatPay&&window.WeChatPay.onNativePayResult){" +
                "window.WeChatPay.onNativePayResult(p);}else{" +
                "window.__wechatPayBuffer=window.__wechatPayBuffer||[];" +
                "window.__wechatPayBuffer.push(p);" +
                "console.warn('[WeChatPay] 回调已缓冲，等待 WeChatPay 就绪',p);}" +
                "}catch(e){console.error('[WeChatPay] native callback error',e);}})();"
        // evaluateJavascript has to run on the WebView's UI thread, so the call is posted there.
        wv.post { wv.evaluateJavascript(js, null) }
    }
}
