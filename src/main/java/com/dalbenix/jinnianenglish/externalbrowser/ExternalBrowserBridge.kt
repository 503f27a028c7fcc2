/*
 * Exposes outside-browser opening to WebView JavaScript, passing URLs to ExternalBrowserManager
 * and returning its JSON results as strings; a null URL becomes empty.
 */
package com.dalbenix.jinnianenglish.externalbrowser

import android.app.Activity
import android.webkit.JavascriptInterface

class ExternalBrowserBridge(private val activity: Activity) {

    @JavascriptInterface
    fun openUrl(url: String?): String {
        return ExternalBrowserManager.openUrl(activity, url.orEmpty()).toString()
    }

    @JavascriptInterface
    fun isSupported(): String {
        return "{\"supported\":true}"
    }
}
