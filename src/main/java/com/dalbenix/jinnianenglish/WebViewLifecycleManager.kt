/*
 * Forwards Activity lifecycle events to one WebView and mirrors its URL and scroll position into
 * an AppStateManager. init must be called first; until then each lifecycle method and helper logs
 * a message and returns without effect. onPause and onDestroy save the URL and scroll position,
 * while onPause and onResume pause or resume the WebView and its timers and set the foreground
 * state. onRestoreInstanceState falls back to the URL saved in AppStateManager when the Bundle
 * restores none, and isPaused stops onPause from running twice in a row.
 */
package com.dalbenix.jinnianenglish

import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * WebView生命周期管理器
 * 负责单一WebView实例的生命周期管理
 */
class WebViewLifecycleManager(private val activity: MainActivity) {

    private var webView: WebView? = null
    private var appStateManager: AppStateManager? = null
    /**
     * Set once in init and never cleared, so the methods keep acting on the WebView even after
     * onDestroy.
     */
    private var isWebViewInitialized = false
    /**
     * Guards onPause against repeats; onResume and onDestroy clear it.
     */
    private var isPaused = false

    fun init(webView: WebView, appStateManager: AppStateManager) {
        this.webView = webView
        this.appStateManager = appStateManager
        this.isWebViewInitialized = true

        println("🔧 [WebViewLifecycleManager] 初始化完成")
    }

    fun onPause() {
        if (!isWebViewInitialized || isPaused) {
            println("⏭️ [WebViewLifecycleManager] onPause: WebView未初始化或已暂停，跳过")
            return
        }

        isPaused = true

        webView?.let { wv ->
            try {
                // 记录当前页面URL和滚动位置
                val currentUrl = wv.url
                val scrollY = wv.scrollY
                appStateManager?.saveWebViewState(currentUrl, scrollY)
                appStateManager?.setForegroundState(false)

                // 暂停JS执行
                wv.onPause()
                // pauseTimers acts on every WebView in the process, not only this one.
                wv.pauseTimers()

                println("⏸️ [WebViewLifecycleManager] onPause: URL=$currentUrl, ScrollY=$scrollY")
            } catch (e: Exception) {
                println("❌ [WebViewLifecycleManager] onPause异常: ${e.message}")
            }
        }
    }

    fun onResume() {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] onResume: WebView未初始化，跳过")
            return
        }

        webView?.let { wv ->
            try {
                // 恢复WebView
                wv.onResume()
                wv.resumeTimers()
                appStateManager?.setForegroundState(true)

                println("▶️ [WebViewLifecycleManager] onResume: URL=${wv.url}, ScrollY=${wv.scrollY}")
            } catch (e: Exception) {
                println("❌ [WebViewLifecycleManager] onResume异常: ${e.message}")
            }
        }

        // Cleared even if resuming threw, so the next onPause is not skipped.
        isPaused = false
    }

    fun onSaveInstanceState(): Bundle? {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] onSaveInstanceState: WebView未初始化，返回null")
            return null
        }

        // After init, a non-null Bundle is returned even if saveState failed, in which case it may
        // be empty.
        val outState = Bundle()

        webView?.let { wv ->
            try {
                // 保存WebView状态
                wv.saveState(outState)
                println("💾 [WebViewLifecycleManager] onSaveInstanceState: URL=${wv.url}, ScrollY=${wv.scrollY}")
            } catch (e: Exception) {
                println("❌ [WebViewLifecycleManager] onSaveInstanceState异常: ${e.message}")
            }
        }

        return outState
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?): Boolean {
        if (!isWebViewInitialized || savedInstanceState == null) {
            println("⏭️ [WebViewLifecycleManager] onRestoreInstanceState: WebView未初始化或无状态，跳过")
            return false
        }

        webView?.let { wv ->
            try {
                // 恢复WebView状态
                wv.restoreState(savedInstanceState)

                // 获取恢复后的URL，如果没有则使用保存的URL
                var currentUrl = wv.url
                var scrollY = wv.scrollY

                if (currentUrl == null) {
                    // 从AppStateManager获取保存的URL
                    val savedState = appStateManager?.getWebViewState()
                    currentUrl = savedState?.first
                    scrollY = savedState?.second ?: 0

                    if (currentUrl != null) {
                        wv.loadUrl(currentUrl)
                    }
                }

                // 恢复滚动位置
                wv.scrollTo(0, scrollY)

                println("🔄 [WebViewLifecycleManager] onRestoreInstanceState: URL=$currentUrl, ScrollY=$scrollY")
                return true
            } catch (e: Exception) {
                println("❌ [WebViewLifecycleManager] onRestoreInstanceState异常: ${e.message}")
                return false
            }
        }

        return false
    }

    fun onDestroy() {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] onDestroy: WebView未初始化，跳过")
            return
        }

        webView?.let { wv ->
            try {
                // 保存最终状态
                val finalUrl = wv.url
                val finalScrollY = wv.scrollY
                appStateManager?.saveWebViewState(finalUrl, finalScrollY)
                // AppStateManager gets the WebView only after its final state is saved, and
                // stopLoading follows inside the same try.
                appStateManager?.releaseWebView(wv)

                // 停止加载
                wv.stopLoading()

                println("🧹 [WebViewLifecycleManager] onDestroy: URL=$finalUrl, ScrollY=$finalScrollY")
            } catch (e: Exception) {
                println("❌ [WebViewLifecycleManager] onDestroy异常: ${e.message}")
            }
        }

        isPaused = false
    }

    // 辅助方法

    /**
     * 在WebView中执行JavaScript
     */
    fun evaluateJavaScript(script: String, callback: ((String?) -> Unit)?) {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] evaluateJavaScript: WebView未初始化，跳过")
            // The callback receives null when the manager is not initialized, so a caller waiting
            // on it still gets an answer.
            callback?.invoke(null)
            return
        }

        // Wraps the Kotlin lambda in a ValueCallback; a null callback is passed on as null.
        webView?.evaluateJavascript(script, callback?.let { cb -> ValueCallback<String> { result -> cb.invoke(result) } })
    }

    /**
     * 加载URL
     */
    fun loadUrl(url: String) {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] loadUrl: WebView未初始化，跳过")
            return
        }

        webView?.loadUrl(url)
        println("🌐 [WebViewLifecycleManager] loadUrl: $url")
    }

    /**
     * 重新加载页面
     */
    fun reload() {
        if (!isWebViewInitialized) {
            println("⏭️ [WebViewLifecycleManager] reload: WebView未初始化，跳过")
            return
        }

        webView?.reload()
        println("🔄 [WebViewLifecycleManager] reload")
    }

    /**
     * 获取当前URL
     */
    fun getUrl(): String? = webView?.url

    /**
     * 获取当前滚动位置
     */
    fun getScrollY(): Int = webView?.scrollY ?: 0

    fun getWebView(): WebView? = webView

    /**
     * 检查WebView是否已初始化
     */
    fun isInitialized(): Boolean = isWebViewInitialized

    /**
     * 检查WebView是否暂停
     */
    fun isWebViewPaused(): Boolean = isPaused
}
