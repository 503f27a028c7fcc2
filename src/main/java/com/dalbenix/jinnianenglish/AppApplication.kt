/*
 * Runs application start-up and keeps a small pool of preconfigured WebViews. On creation it posts
 * a task to the main thread that builds and at once destroys a throwaway WebView. The pool is a
 * queue bounded at two: acquireWebView takes from it without waiting. releaseWebView resets a
 * returned WebView on the main thread, then either queues it again or destroys it when the queue
 * is already full.
 */
package com.dalbenix.jinnianenglish

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.concurrent.LinkedBlockingQueue

class AppApplication : Application() {
    
    // 🚀 WebView池，最多容纳2个
    private val webViewPool = LinkedBlockingQueue<WebView>(2)
    /**
     * Work posted here runs on the main thread whatever thread posts it, which is where WebView
     * methods are called.
     */
    private val webViewHandler = Handler(Looper.getMainLooper())
    
    companion object {
        // ✅ 静态方法，供Activity调用
        fun warmWebViewEngine(app: Application) {
            // 空实现
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        println("📱 [App] 应用程序初始化完成")
        
        // ✅ 仅进行WebView引擎预热
        webViewHandler.post {
            // Any exception from building the WebView is logged and start-up continues without the
            // warm-up.
            try {
                // 创建并立即销毁WebView，预热引擎
                val tempWebView = WebView(applicationContext)
                tempWebView.setBackgroundResource(R.drawable.splash_image)
                tempWebView.destroy()
                println("🛠️ [App] WebView 引擎预热完成")
            } catch (e: Exception) {
                println("⚠️ [App] WebView 引擎预热跳过: ${e.message}")
            }
        }
    }
    
    /**
     * 🚀 WebView池初始化
     */
    private fun initWebViewPool() {
        // Stops at the first failure, so the queue can end up with zero or one WebView, not always
        // two.
        for (index in 0 until 2) {
            try {
                val webView = createPreloadedWebView()
                webViewPool.offer(webView)
                println("🛠️ [WebViewPool] 预加载WebView ${index + 1}完成")
            } catch (e: Exception) {
                println("❌ [WebViewPool] 初始化WebView池失败: ${e.message}")
                e.printStackTrace()
                break // 跳出循环
            }
        }
    }
    
    /**
     * 🚀 预加载WebView
     */
    private fun createPreloadedWebView(): WebView {
        // Built on the Application context rather than an Activity.
        val webView = WebView(this)
        
        // ✅ 预配置WebView设置
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            blockNetworkImage = false
            loadWithOverviewMode = true
            useWideViewPort = true
            defaultFontSize = 16
            minimumFontSize = 8
            mediaPlaybackRequiresUserGesture = false
            // 池中 WebView 默认不放行混合内容和 file:// 页面的跨源读取；需要的调用方自行开启
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH)
            layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        
        // ✅ 预设置白色背景
        webView.setBackgroundColor(android.graphics.Color.WHITE)
        
        // ✅ 预加载空白页
        webView.loadUrl("about:blank")
        
        return webView
    }
    
    /**
     * 🚀 获取预创建的WebView
     */
    fun acquireWebView(): WebView? {
        // poll returns null at once when the queue is empty, so callers must handle null and build
        // their own WebView.
        return webViewPool.poll()
    }
    
    /**
     * 🚀 归还WebView到池中
     */
    fun releaseWebView(webView: WebView) {
        // The reset runs later on the main thread, so the caller must not go on using the WebView
        // after handing it back.
        webViewHandler.post {
            try {
                // 重置WebView状态以便重用
                webView.stopLoading()
                // The WebView resource cache is shared by the whole application, so this clears it
                // for every WebView, not only this one.
                webView.clearCache(true)
                webView.clearHistory()
                // 重新加载基础页面
                webView.loadUrl("about:blank")
                
                // 如果池未满，归还到池中
                if (webViewPool.size < 2) {
                    webViewPool.offer(webView)
                    println("🔄 [WebViewPool] WebView归还到池中")
                } else {
                    webView.destroy()
                    println("🗑️ [WebViewPool] 池已满，销毁WebView")
                }
            } catch (e: Exception) {
                println("❌ [WebViewPool] 归还WebView失败: ${e.message}")
                // A WebView whose reset failed is destroyed rather than queued.
                webView.destroy()
            }
        }
    }
}
