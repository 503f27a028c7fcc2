/*
 * Checks a web link and hands it to an app chooser so the user can open it in an outside browser,
 * reporting the outcome as JSON with success and message fields. The input is trimmed, parsed and
 * limited to http or https, then wrapped in a browsable view intent that the chooser launches
 * through the UI thread helper.
 */
package com.dalbenix.jinnianenglish.externalbrowser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import org.json.JSONObject

object ExternalBrowserManager {

    private const val TAG = "ExternalBrowserManager"
    private const val CHOOSER_TITLE = "选择浏览器打开"

    fun openUrl(activity: Activity, url: String): JSONObject {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) {
            return result(false, "链接为空")
        }

        val uri = try {
            Uri.parse(trimmed)
        } catch (error: Exception) {
            Log.e(TAG, "Invalid url: $trimmed", error)
            return result(false, "链接格式无效")
        }

        // The scheme is lowercased, so HTTPS passes; a link with no scheme gives null and is
        // rejected.
        if (uri.scheme?.lowercase() !in setOf("http", "https")) {
            return result(false, "仅支持 http/https 链接")
        }

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val chooser = Intent.createChooser(intent, CHOOSER_TITLE)

        return runOnUiThread(activity) {
            try {
                activity.startActivity(chooser)
                true
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No browser app found for $trimmed", e)
                false
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open browser for $trimmed", e)
                false
            }
        }.takeIf { it }
            ?.let { result(true, "") }
            ?: result(false, "未找到可用浏览器，请手动复制链接打开")
    }

    private fun result(success: Boolean, message: String): JSONObject {
        return JSONObject()
            .put("success", success)
            .put("message", message)
    }

    private fun runOnUiThread(activity: Activity, block: () -> Boolean): Boolean {
        // On the main thread the block runs at once, so its own true or false is returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }
        activity.runOnUiThread { block() }
        return true
    }
}
