/*
 * Applies two WebView setups. One is for the app's main page, with scripts, storage and file
 * access turned on. The other sizes an off-screen view to a fixed page width so it can be drawn
 * into PDF pages.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * WebView 配置辅助类
 */
object WebViewConfigHelper {

    /** SPA 主 WebView：JS、DOM 存储、file:// 资源（含 TtsAssetBridge 给出的文件 URL）、免手势播放 */
    fun configureStandardWebView(webView: WebView, context: Context) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
        }
    }

    /** PDF 离屏渲染 WebView：白底、按页宽布局、软件绘制以便 draw(canvas) 画进 PDF 页 */
    fun configurePdfWebView(webView: WebView, context: Context, pageWidthPx: Int) {
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.WHITE)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webView.layoutParams = ViewGroup.LayoutParams(pageWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Width is fixed to the page width and height is left unconstrained, so the view takes
        // whatever height its content asks for. The layout call below then uses that measured
        // height, which is why measuring must come first.
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(pageWidthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        webView.layout(0, 0, pageWidthPx, webView.measuredHeight)
    }
}
