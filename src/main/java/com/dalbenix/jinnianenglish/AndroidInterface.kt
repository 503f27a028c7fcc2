/*
 * Exposes native functions to page scripts through @JavascriptInterface methods. They cover
 * privacy consent via PrivacyConsentStore, device and version info as hand-built JSON strings,
 * clipboard copy, toasts, app exit, and splash and frame signals to MainActivity. Bridge calls
 * arrive on a WebView background thread, so work that touches the UI is posted with runOnUiThread.
 * Methods that need an Activity return without effect when the context is not one, and exceptions
 * are logged rather than passed back to the page.
 */
package com.dalbenix.jinnianenglish

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import android.os.Build

/**
 * JavaScript调用Android的原生接口
 */
class AndroidInterface(private val context: Context) {

    private val TAG = "AndroidInterface"

    /**
     * 是否已接受个人信息与隐私保护指引
     */
    @JavascriptInterface
    fun hasPrivacyConsent(): Boolean = PrivacyConsentStore.hasConsent(context)

    /** 记录用户已同意隐私保护指引 */
    @JavascriptInterface
    fun setPrivacyConsentAccepted() {
        PrivacyConsentStore.setConsent(context)
    }

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return """{"manufacturer":"${Build.MANUFACTURER}","model":"${Build.MODEL}","version":"${Build.VERSION.RELEASE}"}"""
    }
    
    /**
     * 获取应用包名
     */
    @JavascriptInterface
    fun getPackageName(): String {
        return context.packageName
    }
    
    /**
     * 显示Toast消息
     */
    @JavascriptInterface
    fun showToast(message: String) {
        try {
            // When the context is not an Activity the call returns silently and no toast is shown.
            val activity = context as? Activity ?: return
            activity.runOnUiThread {
                Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "显示Toast失败: ${e.message}", e)
        }
    }
    
    /**
     * 退出应用
     */
    @JavascriptInterface
    fun exitApp() {
        try {
            // finish closes only this Activity, not the whole process.
            val activity = context as? Activity ?: return
            activity.finish()
        } catch (e: Exception) {
            Log.e(TAG, "退出应用失败: ${e.message}", e)
        }
    }
    
    /**
     * 获取应用版本信息
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        return try {
            // Flags 0 asks for basic package info only; if the lookup fails, the page gets
            // versionName "unknown" and versionCode 0.
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            @Suppress("DEPRECATION")
            val versionCode = packageInfo.versionCode
            """{"versionName":"$versionName","versionCode":$versionCode}"""
        } catch (e: Exception) {
            Log.e(TAG, "获取版本信息失败: ${e.message}", e)
            """{"versionName":"unknown","versionCode":0}"""
        }
    }

    /**
     * 将纯文本写入系统剪贴板
     * @return JSON：`{"success":true}` 或 `{"success":false,"message":"..."}`
     */
    @JavascriptInterface
    fun copyPlainText(text: String): String {
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("user_code", text))
            """{"success":true}"""
        } catch (e: Exception) {
            Log.e(TAG, "复制到剪贴板失败: ${e.message}", e)
            // Double quotes in the exception message become single quotes so they cannot end the
            // hand-built JSON string early; a null message becomes "unknown".
            val msg = e.message?.replace("\"", "'") ?: "unknown"
            """{"success":false,"message":"$msg"}"""
        }
    }

    /**
     * SPA 就绪后调用：在UI线程切换出 Splash，并通知主 Tab 首帧已绘制。
     */
    @JavascriptInterface
    fun notifySPAReady() {
        try {
            val activity = context as? Activity ?: return
            // Both MainActivity calls run in one UI-thread task, the splash switch before the
            // frame-painted notice; an Activity that is not a MainActivity does nothing.
            activity.runOnUiThread {
                (activity as? MainActivity)?.let {
                    it.switchFromSplashToWebViewIfNeeded()
                    it.onMainTabFramePainted()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "notifySPAReady 失败: ${e.message}", e)
        }
    }

    /**
     * 主 Tab 首帧已绘制完成，在UI线程通知 MainActivity。
     */
    @JavascriptInterface
    fun notifyMainFramePainted() {
        try {
            val activity = context as? Activity ?: return
            // This is the second step of notifySPAReady on its own, without switching away from
            // the splash.
            activity.runOnUiThread {
                (activity as? MainActivity)?.onMainTabFramePainted()
            }
        } catch (e: Exception) {
            Log.e(TAG, "notifyMainFramePainted 失败: ${e.message}", e)
        }
    }
}
