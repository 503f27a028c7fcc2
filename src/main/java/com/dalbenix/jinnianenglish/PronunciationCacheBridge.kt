/*
 * Gives page JavaScript a string key-value store kept in its own preferences file; each method can
 * be called through @JavascriptInterface. Blank keys are refused: read returns null and the other
 * methods return false.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface

/**
 * Exposes a SharedPreferences-backed store for Youdao pronunciation
 * cache entries to JavaScript.
 */
class PronunciationCacheBridge(context: Context) {

    private val preferences = context.getSharedPreferences(
        "youdao_pronunciation_cache_bridge",
        Context.MODE_PRIVATE
    )

    @JavascriptInterface
    fun read(key: String?): String? {
        if (key.isNullOrBlank()) {
            return null
        }
        return preferences.getString(key, null)
    }

    @JavascriptInterface
    fun write(key: String?, value: String?): Boolean {
        if (key.isNullOrBlank()) {
            return false
        }
        val editor = preferences.edit()
        // A null or empty value deletes the key, so writing "" is the same as calling remove.
        if (value.isNullOrEmpty()) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
        // True means the change was queued with apply(), not that it reached disk.
        return true
    }

    @JavascriptInterface
    fun remove(key: String?): Boolean {
        if (key.isNullOrBlank()) {
            return false
        }
        preferences.edit().remove(key).apply()
        return true
    }

    @JavascriptInterface
    fun clear(): Boolean {
        preferences.edit().clear().apply()
        return true
    }
}
