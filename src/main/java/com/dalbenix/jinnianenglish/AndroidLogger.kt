/*
 * Lets page scripts write debug lines to Logcat under one fixed tag; a null message is logged as
 * an empty line.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * 页面脚本写 Logcat 的接口（JS 名 AndroidLogger）
 */
class AndroidLogger(private val context: Context) {

    private val TAG = "AndroidLogger"

    @JavascriptInterface
    fun log(message: String?) {
        Log.d(TAG, message ?: "")
    }
}
