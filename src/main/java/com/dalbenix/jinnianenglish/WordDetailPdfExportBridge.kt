/*
 * Turns page-side PDF export requests into a shared A4 PDF and reports the outcome back to the
 * page. A message from page script reaches handleMessage through the registered interface, is
 * queued on the single-thread executor, then moves to the main thread, where
 * generatePdfFromPreviewHtml loads rebuilt HTML into a second WebView placed in the host view's
 * parent. Once that page loads, renderWebViewToPdf and renderPictureToPdf lay the view out tall,
 * read page positions from elements carrying both preview-page and export-page classes, and draw
 * one PDF page per element; the file is written under filesDir/pdf_exports and handed to
 * sharePdfFile. pdfRenderWebView and pdfTimeoutRunnable are the shared state: one render view and
 * one pending timeout at a time, both cleared by the failure paths and by destroy. Outcomes reach
 * the page through sendPdfResult as PDF_EXPORT_RESULT messages carrying the request id.
 */
package com.dalbenix.jinnianenglish

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The host WebView both receives the JavaScript interface and supplies the parent ViewGroup that
 * temporarily holds the render view. The context is used for app files, assets, display metrics,
 * the package manager and starting the chooser.
 */
class WordDetailPdfExportBridge(
    private val context: Context,
    private val webView: WebView,
) {
    /**
     * One worker thread keeps requests in arrival order, but it only validates them;
     * processPdfExport posts the real work to the main thread. A request that arrives while
     * another is still rendering therefore destroys the earlier render view as soon as its own
     * setup starts.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The interface name must match the name the injected shim looks up. With the standard
     * WebView, an interface added here becomes visible to pages loaded after the call, not to the
     * document already showing.
     */
    fun register() {
        webView.addJavascriptInterface(JsBridge(), "AndroidPdfExportBridge")
    }

    fun injectJavascriptBridge() {
        // The shim reroutes window.ReactNativeWebView.postMessage to the native interface when
        // that exists, and otherwise to whatever function was there before. The
        // __pdfExportShimInstalled flag stops repeated injections from wrapping the function
        // again. Messages are converted with String because the native method accepts only a
        // string.
        val script = """
            (function(){
                try {
                    if (!window.ReactNativeWebView) {
                        window.ReactNativeWebView = {};
                    }
                    if (!window.ReactNativeWebView.__pdfExportShimInstalled) {
                        const originalPostMessage = window.ReactNativeWebView.postMessage;
                        window.ReactNativeWebView.postMessage = function(message) {
                            if (window.AndroidPdfExportBridge && window.AndroidPdfExportBridge.postMessage) {
                                window.AndroidPdfExportBridge.postMessage(String(message));
                            } else if (typeof originalPostMessage === 'function') {
                                originalPostMessage(message);
                            }
                        };
                        window.ReactNativeWebView.__pdfExportShimInstalled = true;
                    }
                } catch (error) {
                    console.warn('[pdfExportBridge] Failed to install native shim', error);
                }
            })();
        """.trimIndent()
        // evaluateJavascript runs in the currently loaded document, so the shim has to be injected
        // again after each navigation. The native interface is looked up on every call, so
        // injecting before the interface is visible still works once it becomes visible.
        webView.evaluateJavascript(script, null)
    }

    fun destroy() {
        // shutdownNow stops new requests from being queued and the pending timeout is removed, but
        // other work already posted to the main thread still runs.
        executor.shutdownNow()
        // The timeout is removed before the render view is destroyed, so its runnable can no
        // longer fire and post a FAILED reply after teardown.
        cancelPdfRenderTimeout()
        releasePdfRenderWebView()
    }

    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String?) {
            handleMessage(message)
        }
    }

    /**
     * Bound to the main looper, so the timeout runnable runs on the same thread as the render
     * callbacks and can release the render view without racing them.
     */
    private val pdfTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one timeout, because startPdfRenderTimeout cancels any earlier one before
     * posting a new one.
     */
    private var pdfTimeoutRunnable: Runnable? = null
    /**
     * The WebView currently used for rendering, or null. generatePdfFromPreviewHtml releases any
     * previous one before creating another, so this field tracks at most one.
     */
    private var pdfRenderWebView: WebView? = null

    /**
     * Filters and parses one message, then queues it. Blank input, a type other than
     * PDF_EXPORT_OPEN and a missing payload object are dropped without a reply. Malformed JSON is
     * also dropped and only prints a stack trace. Missing payload strings fall back to defaults:
     * {"type":"PDF_EXPORT_OPEN","requestId":"r1","payload":{"html":"x"}} yields title 单词本, empty
     * wordCount and styles, and mimeType application/pdf.
     */
    private fun handleMessage(raw: String?) {
        if (raw.isNullOrBlank()) return
        try {
            val json = JSONObject(raw)
            if (json.optString("type") != "PDF_EXPORT_OPEN") return
            val payload = json.optJSONObject("payload") ?: return
            // optString gives an empty string when requestId is absent, and processPdfExport then
            // drops the request without replying.
            val requestId = json.optString("requestId")
            val title = payload.optString("title", "单词本")
            val wordCount = payload.optString("wordCount", "")
            val html = payload.optString("html", "")
            val styles = payload.optString("styles", "")
            val mimeType = payload.optString("mimeType", "application/pdf")
            val request = PdfExportRequest(requestId, title, wordCount, html, styles, mimeType)
            // After destroy has shut the executor down, execute throws RejectedExecutionException.
            // That exception falls into the catch below, so late messages are only logged.
            executor.execute {
                processPdfExport(request)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the executor thread. A blank requestId ends the request with no reply at all. Blank
     * HTML gets a FAILED reply from this thread, and dispatchToWebView later moves that reply to
     * the main thread.
     */
    private fun processPdfExport(request: PdfExportRequest) {
        if (request.requestId.isBlank()) {
            return
        }
        if (request.html.isBlank()) {
            sendPdfResult(request, "FAILED", "未获取到导出内容")
            return
        }
        // WebView objects must be created and driven on the main thread, so the rest of the
        // pipeline starts from a post to the host view's queue.
        webView.post {
            generatePdfFromPreviewHtml(request.html, request)
        }
    }

    /**
     * Immutable snapshot of one request. requestId is echoed in every reply, and title becomes
     * both the file name and the shared text.
     */
    private data class PdfExportRequest(
        val requestId: String,
        val title: String,
        val wordCount: String,
        val html: String,
        val styles: String,
        val mimeType: String,
    )

    /**
     * Sets up the render WebView for one request on the main thread. Order matters: the old render
     * view is released first, the output path is cleared, and the HTML is rebuilt with the export
     * CSS. The new view is then stored, attached and covered by the 30-second timeout before
     * loading starts, so a fast load or error callback always finds the field and timeout in
     * place. Drawing itself starts from onPageFinished.
     */
    private fun generatePdfFromPreviewHtml(previewHtml: String, request: PdfExportRequest) {
        try {
            releasePdfRenderWebView()
            val pdfDir = File(context.filesDir, "pdf_exports")
            if (!pdfDir.exists()) pdfDir.mkdirs()
            // File names keep only ASCII letters, digits, dot, underscore and hyphen, so the
            // default title becomes "___.pdf" and "Unit 3 words" becomes "Unit_3_words.pdf".
            // Different titles can therefore map to the same file.
            val safeTitle = sanitizeFileName(request.title.ifBlank { "单词本" })
            val fileName = "${safeTitle}.pdf"
            val file = File(pdfDir, fileName)
            // Any earlier export with the same sanitized name is removed before this one is
            // produced.
            if (file.exists()) file.delete()

            // 从assets读取export.css
            val exportCssContent = readAssetCssFile("word/twobook/pdf/css/export.css")
            
            // Page size is computed in physical device pixels. A4 is about 8.27 by 11.69 inches,
            // so at an xdpi and ydpi of 420 the page is round(8.27 × 420) = 3473 by round(11.69 ×
            // 420) = 4910 pixels. The floor of 1 keeps a zero dpi from giving a zero-sized page.
            // renderWebViewToPdf repeats this formula, and the two results must agree, since this
            // width also goes to WebViewConfigHelper.configurePdfWebView.
            val metrics = context.resources.displayMetrics
            val mediaSize = PrintAttributes.MediaSize.ISO_A4
            val pageWidthPx = ((mediaSize.widthMils / 1000f) * metrics.xdpi).roundToInt().coerceAtLeast(1)
            val pageHeightPx = ((mediaSize.heightMils / 1000f) * metrics.ydpi).roundToInt().coerceAtLeast(1)

            // 调试：输出HTML内容
            android.util.Log.d("PdfExport", "Preview HTML preview: ${previewHtml.take(500)}")
            
            val html = buildPdfHtml(previewHtml, request.styles, exportCssContent, pageWidthPx, pageHeightPx)
            
            android.util.Log.d("PdfExport", "HTML content length=${previewHtml.length}, styles length=${request.styles.length}, css length=${exportCssContent.length}")
            android.util.Log.d("PdfExport", "Built HTML preview: ${html.take(1000)}")
            
            // 调试：保存HTML到文件以便查看
            try {
                // Every export also writes the full built document to debug_export.html in the
                // same folder, replacing the previous copy. A failed write is only logged and does
                // not stop the export.
                val debugFile = File(context.filesDir, "pdf_exports/debug_export.html")
                debugFile.parentFile?.mkdirs()
                debugFile.outputStream().use { it.write(html.toByteArray()) }
                android.util.Log.d("PdfExport", "调试HTML已保存: ${debugFile.absolutePath}")
            } catch (e: Exception) {
                android.util.Log.w("PdfExport", "保存调试HTML失败", e)
            }

            // The render view is created with the bridge's context.
            // WebViewConfigHelper.configurePdfWebView receives the page width, and the client set
            // below drives the next stage.
            val renderWebView = WebView(context)
            WebViewConfigHelper.configurePdfWebView(renderWebView, context, pageWidthPx) // 使用配置辅助类
            renderWebView.webViewClient = object : WebViewClient() {
                // Fires once the document has loaded. The content check that follows only logs its
                // result; it never blocks or fails the export.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (view == null) return

                    // 验证WebView内容是否已正确渲染
                    view.evaluateJavascript("""
                        (function() {
                            var previewTable = document.querySelector('.preview-table');
                            var hasContent = previewTable && (
                                previewTable.querySelector('table') || 
                                previewTable.querySelector('.preview-table-inner') ||
                                previewTable.querySelector('.preview-double')
                            );
                            var bodyText = document.body ? document.body.innerText.substring(0, 200) : 'no body';
                            return JSON.stringify({
                                hasPreviewTable: !!previewTable,
                                hasContent: !!hasContent,
                                bodyTextLength: bodyText.length,
                                preview: bodyText
                            });
                        })();
                    """.trimIndent()) { result ->
                        android.util.Log.d("PdfExport", "WebView内容检查: $result")
                    }

                    // After a 500 ms wait and one more post, the timeout is removed before the
                    // view goes to renderWebViewToPdf. None of the later stages is covered by the
                    // 30-second limit, so each one must report its own failures.
                    view.postDelayed({
                        view.post {
                            cancelPdfRenderTimeout()
                            renderWebViewToPdf(view, file, request)
                        }
                    }, 500)
                }

                // Any call aborts the export: the timeout is cancelled, the render view is
                // destroyed, and FAILED is sent with the description, or with PDF加载失败 if there is
                // none.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    cancelPdfRenderTimeout()
                    releasePdfRenderWebView()
                    sendPdfResult(request, "FAILED", description ?: "PDF加载失败")
                }
            }

            // The field is set before attaching the view and starting the timeout, because both
            // the timeout and the error callback release whatever the field holds.
            pdfRenderWebView = renderWebView
            attachPdfWebView(renderWebView)
            startPdfRenderTimeout(request)
            // Relative URLs in the markup and CSS resolve against the asset folder
            // word/twobook/pdf/, the same folder that holds css/export.css.
            renderWebView.loadDataWithBaseURL("file:///android_asset/word/twobook/pdf/", html, "text/html", "utf-8", null)
        } catch (e: Exception) {
            cancelPdfRenderTimeout()
            releasePdfRenderWebView()
            sendPdfResult(request, "FAILED", e.message ?: "PDF生成失败")
        }
    }

    /**
     * Returns the whole asset as UTF-8 text, or an empty string on any failure. A missing
     * stylesheet therefore degrades the output instead of stopping the export.
     */
    private fun readAssetCssFile(assetPath: String): String {
        return try {
            context.assets.open(assetPath).use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                    val content = reader.readText()
                    android.util.Log.d("PdfExport", "CSS file loaded: $assetPath, size: ${content.length} bytes")
                    content
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("PdfExport", "Failed to read CSS file: $assetPath", e)
            ""
        }
    }

    /**
     * Wraps the preview markup in a complete HTML document. First, every double-quoted style
     * attribute, matched case-insensitively, is filtered one declaration at a time. Three style
     * blocks then follow in cascade order: the asset CSS, the request styles, and an !important
     * block that forces a white, light-scheme palette and cancels the .preview-page--scaled
     * transform. Style attributes in single quotes or without quotes are left untouched.
     */
    private fun buildPdfHtml(content: String, styles: String, exportCss: String, pageWidthPx: Int, pageHeightPx: Int): String {
        // 清理可能干扰渲染的内联样式
        var cleanedContent = content
            .replace(Regex("style=\"([^\"]*)\"", RegexOption.IGNORE_CASE)) { matchResult ->
                val styleValue = matchResult.groupValues[1]
                // Declarations are split on semicolons, trimmed and matched in lower case. For
                // style="Position: absolute; left:-9999px; color:red" the first two are dropped
                // and the attribute becomes style="color:red". "top: 0px" is dropped but "top:
                // 10px" is kept, because the anchored regex on top requires the whole value to be
                // zero. Height, min-height and max-height are dropped only when they contain 100%.
                // Kept declarations are rejoined with "; ".
                val cleanedStyle = styleValue
                    .split(";")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .filterNot { declaration ->
                        val lower = declaration.lowercase()
                        (lower.startsWith("position") && lower.contains("absolute")) ||
                            (lower.startsWith("left") && lower.contains("-9999px")) ||
                            (lower.startsWith("top") && Regex("^top\\s*:\\s*0(px)?$").matches(lower)) ||
                            (lower.startsWith("height") && lower.contains("100%")) ||
                            (lower.startsWith("min-height") && lower.contains("100%")) ||
                            (lower.startsWith("max-height") && lower.contains("100%"))
                    }
                // When nothing survives, the whole attribute is replaced by an empty string and
                // the whitespace before it stays, so <div style="top:0"> becomes <div >.
                if (cleanedStyle.isEmpty()) "" else "style=\"${cleanedStyle.joinToString("; ")}\""
            }
        
        // 移除空的style属性
        cleanedContent = cleanedContent.replace(Regex("\\s+style=\"\""), "")
        
        android.util.Log.d("PdfExport", "清理后的内容预览: ${cleanedContent.take(500)}")

        // The request styles come after export.css, so they win at equal specificity, and the last
        // block uses !important to override both. The content is placed verbatim inside
        // .pdf-preview-wrapper, which the measuring scripts later read.
        return """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
                <style>
                    /* 从assets读取的export.css */
                    $exportCss
                </style>
                <style>
                    /* 从JS传来的补充样式 */
                    $styles
                </style>

                <style>
                    /* PDF导出只调整主题配色，保持与 export.css 完全一致 */
                    :root {
                        color-scheme: light !important;
                        --bg-primary: #ffffff !important;
                        --surface: #ffffff !important;
                        --surface-muted: #ffffff !important;
                        --surface-strong: #ffffff !important;
                        --border: rgba(0, 0, 0, 0.12) !important;
                        --text-primary: #0f1115 !important;
                        --text-secondary: #545c66 !important;
                        --accent: #00897b !important;
                        --accent-muted: #e0f2f1 !important;
                        --shadow: none !important;
                        --preview-scale: 1 !important;
                    }
                    html, body {
                        margin: 0 !important;
                        padding: 0 !important;
                        background: #ffffff !important;
                        color: #0f1115 !important;
                        font-family: 'PingFang SC','HarmonyOS Sans','Segoe UI',sans-serif !important;
                    }
                    .preview-page--scaled {
                        transform: none !important;
                    }
                </style>
            </head>
            <body>
                <div class="pdf-preview-wrapper">
                    $cleanedContent
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Sizes the loaded render view to the whole document before drawing. It measures at the exact
     * page width with a height cap of 50 pages, lays the view out, and reads the document height
     * from script for logging only. It then lays out again, waits 300 ms, re-measures at the first
     * height, and lays out at the larger result. After 500 ms more it passes that height to
     * renderPictureToPdf. In all, 1.3 seconds of fixed delay plus script round trips pass before
     * drawing.
     */
    private fun renderWebViewToPdf(webView: WebView, file: File, request: PdfExportRequest) {
        try {
            // These attributes configure the PrintedPdfDocument. Each page is still created with
            // an explicit PageInfo in renderPictureToPdf, whose sizes PdfDocument takes as
            // PostScript points, so one device pixel becomes one point on the page.
            val printAttributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            val metrics = context.resources.displayMetrics
            val mediaSize = PrintAttributes.MediaSize.ISO_A4
            val pageWidthPx = ((mediaSize.widthMils / 1000f) * metrics.xdpi).roundToInt().coerceAtLeast(1)
            val pageHeightPx = ((mediaSize.heightMils / 1000f) * metrics.ydpi).roundToInt().coerceAtLeast(1)

            // The document belongs to the callback chain from here on. Each failure path shown
            // closes it, and drawNextPage closes it after writing.
            val pdfDocument = PrintedPdfDocument(context, printAttributes)
            
            // 等待WebView完全渲染
            webView.post {
                // 延迟后测量内容高度
                webView.postDelayed({
                    // AT_MOST with 50 page heights lets the WebView report its own height up to
                    // that cap; at 4910 pixels per page the cap is 245,500 pixels. The result is
                    // then raised to at least one page, so a short document still gets a full-page
                    // layout.
                    webView.measure(
                        View.MeasureSpec.makeMeasureSpec(pageWidthPx, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                            pageHeightPx * 50,
                            View.MeasureSpec.AT_MOST
                        )
                    )
                    val contentHeight = webView.measuredHeight.coerceAtLeast(pageHeightPx)
                    android.util.Log.d("PdfExport", "measure result height=$contentHeight, pageWidth=$pageWidthPx, pageHeight=$pageHeightPx")

                    if (contentHeight > 0 && pageWidthPx > 0) {
                        // 先layout一次
                        webView.layout(0, 0, pageWidthPx, contentHeight)

                        // 获取JavaScript实际内容高度对比
                        webView.evaluateJavascript("""
                            (function() {
                                return Math.max(
                                    document.body.scrollHeight,
                                    document.body.offsetHeight,
                                    document.documentElement.clientHeight,
                                    document.documentElement.scrollHeight,
                                    document.documentElement.offsetHeight
                                );
                            })();
                        """.trimIndent()) { jsHeightStr ->
                            val jsHeight = try {
                                // evaluateJavascript returns the script's value encoded as JSON,
                                // so a number arrives as text such as 2480 and is parsed directly.
                                // null or anything unparsable falls back to the measured height.
                                // The value is only logged.
                                jsHeightStr.removeSurrounding("\"").toFloatOrNull()?.toInt() ?: contentHeight
                            } catch (e: Exception) {
                                contentHeight
                            }

                            android.util.Log.d("PdfExport", "WebView内容高度: JS返回=$jsHeight, 测量高度=$contentHeight")

                            webView.post {
                                // 再次layout
                                webView.layout(0, 0, pageWidthPx, contentHeight)

                                webView.postDelayed({
                                    // 验证：通过再次测量来确保高度准确
                                    webView.measure(
                                        View.MeasureSpec.makeMeasureSpec(pageWidthPx, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
                                    )
                                    // Because of coerceAtLeast, finalHeight is never below
                                    // contentHeight, whatever the second measure returns.
                                    val finalHeight = webView.measuredHeight.coerceAtLeast(contentHeight)

                                    android.util.Log.d("PdfExport", "验证后的高度: $finalHeight")

                                    // 确保使用最终高度进行layout
                                    webView.layout(0, 0, pageWidthPx, finalHeight)

                                    // 再延迟一次，确保布局稳定
                                    webView.postDelayed({
                                        // The final layout height arrives there as layoutHeight,
                                        // which is the lower bound for every later height
                                        // calculation.
                                        renderPictureToPdf(
                                            webView,
                                            pdfDocument,
                                            file,
                                            request,
                                            pageWidthPx,
                                            pageHeightPx,
                                            finalHeight
                                        )
                                    }, 500)
                                }, 300)
                            }
                        }
                    } else {
                        android.util.Log.e("PdfExport", "Invalid layout dimensions: ${pageWidthPx}x$contentHeight")
                        try {
                            pdfDocument.close()
                        } catch (e: Exception) {
                            // ignore
                        }
                        cancelPdfRenderTimeout()
                        releasePdfRenderWebView()
                        sendPdfResult(request, "FAILED", "内容尺寸无效")
                    }
                }, 500)
            }
        } catch (e: Exception) {
            android.util.Log.e("PdfExport", "renderWebViewToPdf failed", e)
            cancelPdfRenderTimeout()
            releasePdfRenderWebView()
            sendPdfResult(request, "FAILED", e.message ?: "PDF生成失败")
        }
    }

    private fun renderPictureToPdf(
        webView: WebView,
        pdfDocument: PdfDocument,
        file: File,
        request: PdfExportRequest,
        pageWidthPx: Int,
        pageHeightPx: Int,
        layoutHeight: Int,
    ) {
        // Lays the render view out tall enough for every page, reads each page's position, then
        // draws the pages one at a time. The first script removes fixed heights and clipping from
        // body, html, the wrapper, every preview page, table container and table. It then returns
        // the largest positive height among many body, page and container measurements, or 0 if
        // none is positive. Every later step is chained through callbacks and posts, so this
        // method returns long before the PDF exists.
        try {
            // 绘制之前强制所有容器展开以显示完整内容，并获取实际内容高度
            webView.evaluateJavascript("""
                (function() {
                    // 强制所有容器展开，必须覆盖到每一页与每一个表格
                    var body = document.body;
                    var html = document.documentElement;
                    var wrapper = document.querySelector('.pdf-preview-wrapper');
                    var previewPages = Array.prototype.slice.call(document.querySelectorAll('.preview-page'));
                    var previewTables = Array.prototype.slice.call(document.querySelectorAll('.preview-table'));
                    var tableContainers = Array.prototype.slice.call(document.querySelectorAll('.preview-table-inner, .preview-double'));
                    var tables = Array.prototype.slice.call(document.querySelectorAll('table'));

                    function relax(el) {
                        if (!el) return;
                        el.style.height = 'auto';
                        el.style.minHeight = 'auto';
                        el.style.maxHeight = 'none';
                        el.style.overflow = 'visible';
                        el.style.overflowY = 'visible';
                        el.style.overflowX = 'visible';
                    }

                    // 确保body和html可以滚动
                    if (body) {
                        body.style.overflow = 'visible';
                        body.style.height = 'auto';
                    }
                    if (html) {
                        html.style.overflow = 'visible';
                        html.style.height = 'auto';
                    }

                    [body, html, wrapper].forEach(relax);
                    previewPages.forEach(relax);
                    previewTables.forEach(relax);
                    tableContainers.forEach(relax);
                    tables.forEach(function(table) {
                        relax(table);
                        table.style.display = 'table';
                        table.style.width = '100%';
                    });

                    // 触发布局重新计算
                    if (body) body.offsetHeight;
                    if (html) html.offsetHeight;
                    previewPages.forEach(function(page) { page.offsetHeight; });
                    tables.forEach(function(table) { table.offsetHeight; });

                    // 使用多种方法获取实际内容高度，确保准确性
                    function getActualContentHeight() {
                        var heights = [];
                        function push(value) {
                            if (typeof value === 'number' && !isNaN(value) && value > 0) {
                                heights.push(value);
                            }
                        }

                        // 获取body和html的各种高度
                        push(body ? body.scrollHeight : 0);
                        push(body ? body.offsetHeight : 0);
                        push(html ? html.scrollHeight : 0);
                        push(html ? html.offsetHeight : 0);
                        push(wrapper ? Math.max(wrapper.scrollHeight, wrapper.offsetHeight) : 0);

                        // 获取所有页面的高度
                        previewPages.forEach(function(page) {
                            push(page.scrollHeight);
                            push(page.offsetHeight);
                            push((page.offsetTop || 0) + page.scrollHeight);
                            push((page.offsetTop || 0) + page.offsetHeight);
                        });

                        // 获取表格容器的高度
                        tableContainers.forEach(function(container) {
                            push(container.scrollHeight);
                            push(container.offsetHeight);
                        });

                        // 获取最后一页的底部位置
                        var lastPage = previewPages.length ? previewPages[previewPages.length - 1] : null;
                        if (lastPage) {
                            push((lastPage.offsetTop || 0) + lastPage.offsetHeight);
                            push((lastPage.offsetTop || 0) + lastPage.scrollHeight);
                        }

                        return heights.length > 0 ? Math.max.apply(Math, heights) : 0;
                    }

                    var actualHeight = getActualContentHeight();
                    
                    // 再次触发布局，确保高度稳定
                    if (body) body.offsetHeight;
                    if (html) html.offsetHeight;
                    
                    return actualHeight;
                })();
            """.trimIndent()) { heightStr ->
                val actualHeight = try {
                    // A non-numeric result or the literal null becomes 0, which makes the next
                    // step rely on layoutHeight alone.
                    heightStr.removeSurrounding("\"").toFloatOrNull()?.toInt() ?: 0
                } catch (e: Exception) {
                    0
                }
                
                // 使用实际内容高度，但确保至少等于布局高度
                val minLayoutHeight = if (actualHeight > 0) {
                    // 实际内容高度的1.2倍，且至少多出1000像素，确保有足够空间
                    (actualHeight * 1.2f).toInt().coerceAtLeast(actualHeight + 1000)
                } else {
                    // 如果JavaScript无法获取高度，使用测量高度
                    layoutHeight
                }
                // Slack is added on top of the script height: for 3000 the minimum is max(3600,
                // 4000) = 4000, and for 10000 it is max(12000, 11000) = 12000. That minimum always
                // exceeds the script height, so the result is the larger of layoutHeight and the
                // padded value.
                val actualContentHeight = max(max(actualHeight, layoutHeight), minLayoutHeight)
                
                android.util.Log.d("PdfExport", "JavaScript强制展开后内容高度: $actualHeight, 布局高度: $actualContentHeight, 测量高度: $layoutHeight, 最小布局高度: $minLayoutHeight")
                
                // 确保布局高度足够大，避免WebView绘制时截断内容
                webView.post {
                    // 重新layout，使用实际内容高度
                    webView.layout(0, 0, pageWidthPx, actualContentHeight)
                    
                    // 等待布局稳定后，使用JavaScript查询精确的分页信息
                    webView.postDelayed({
                        // Collects one record per element matching .preview-page.export-page. Each
                        // record holds the element's top relative to the
                        // .pdf-preview-wrapper.export-wrapper element (or to the document top when
                        // no such element exists) and its height, both in CSS pixels and
                        // multiplied by devicePixelRatio. A document without such elements reports
                        // zero pages, and drawNextPage then goes straight to writing without
                        // drawing any page.
                        webView.evaluateJavascript("""
                            (function() {
                                var pages = document.querySelectorAll('.preview-page.export-page');
                                var wrapper = document.querySelector('.pdf-preview-wrapper.export-wrapper');
                                var pageInfo = [];
                                var dpr = window.devicePixelRatio || 1;
                                var scrollTop = window.pageYOffset || document.documentElement.scrollTop || document.body.scrollTop || 0;
                                var wrapperRect = wrapper ? wrapper.getBoundingClientRect() : null;
                                var wrapperTop = wrapperRect ? (wrapperRect.top + scrollTop) : 0;
                                
                                function safeNumber(value, fallback) {
                                    return (typeof value === 'number' && !isNaN(value)) ? value : fallback;
                                }
                                
                                for (var i = 0; i < pages.length; i++) {
                                    var page = pages[i];
                                    var rect = page.getBoundingClientRect();
                                    var cssTop = safeNumber((rect.top + scrollTop) - wrapperTop, page.offsetTop - (wrapperTop || 0));
                                    var cssHeight = safeNumber(rect.height, page.scrollHeight || page.offsetHeight || page.clientHeight || 0);
                                    var topPx = Math.round(cssTop * dpr);
                                    var heightPx = Math.max(1, Math.round(cssHeight * dpr));
                                    pageInfo.push({
                                        index: i,
                                        y: cssTop,
                                        height: cssHeight,
                                        topPx: topPx,
                                        heightPx: heightPx,
                                        bottomPx: topPx + heightPx
                                    });
                                }
                                
                                var totalHeightCss = 0;
                                if (pages.length > 0) {
                                    var lastRect = pages[pages.length - 1].getBoundingClientRect();
                                    totalHeightCss = safeNumber((lastRect.bottom + scrollTop) - wrapperTop, pages[pages.length - 1].offsetTop + pages[pages.length - 1].offsetHeight - wrapperTop);
                                }
                                var totalHeightPx = Math.round(totalHeightCss * dpr);
                                
                                return JSON.stringify({
                                    totalPages: pages.length,
                                    totalHeight: totalHeightCss,
                                    totalHeightCss: totalHeightCss,
                                    totalHeightPx: totalHeightPx,
                                    devicePixelRatio: dpr,
                                    pages: pageInfo
                                });
                            })();
                        """.trimIndent()) { result ->
                            try {
                                // 处理字符串转义：如果结果被引号包围，需要去掉外层引号并处理转义字符
                                var jsonStr = result.trim()
                                // JSON.stringify makes the script return a string, which
                                // evaluateJavascript encodes again as a JSON string literal.
                                // Stripping the outer quotes and turning \" into " and then \\
                                // into \ restores the object text, so "{\"totalPages\":2}" becomes
                                // {"totalPages":2}.
                                if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                                    jsonStr = jsonStr.removeSurrounding("\"")
                                }
                                // 处理JavaScript字符串中的转义字符
                                jsonStr = jsonStr.replace("\\\"", "\"")
                                jsonStr = jsonStr.replace("\\\\", "\\")
                                
                                android.util.Log.d("PdfExport", "原始JSON: ${result.take(200)}")
                                android.util.Log.d("PdfExport", "处理后JSON: ${jsonStr.take(200)}")
                                
                                val jsonResult = JSONObject(jsonStr)
                                val pagesArray = jsonResult.getJSONArray("pages")
                                val actualTotalPages = jsonResult.getInt("totalPages")
                                // totalHeightCss and totalHeightPx only feed cssToViewScale, and
                                // that scale is used only when a page record lacks topPx or
                                // heightPx.
                                val totalHeightCss = jsonResult.optDouble("totalHeightCss", jsonResult.optDouble("totalHeight", 0.0)).toFloat()
                                val totalHeightPx = jsonResult.optDouble("totalHeightPx", 0.0).toFloat()
                                val reportedDpr = jsonResult.optDouble("devicePixelRatio", 0.0).toFloat()
                                val screenDensity = context.resources.displayMetrics.density
                                // Prefers the page's devicePixelRatio, then the screen density,
                                // then 1, so dpr is always positive when waitForPageLayoutReady
                                // divides by it.
                                val dpr = if (reportedDpr > 0f) reportedDpr else if (screenDensity > 0f) screenDensity else 1f
                                // Ratio of the native layout height to the document height
                                // reported by script. For example, layoutHeight 14730 over
                                // totalHeightPx 14000 gives about 1.052; with neither height known
                                // the scale is 1.
                                val cssToViewScale = when {
                                    totalHeightPx > 0f -> layoutHeight.toFloat() / totalHeightPx
                                    totalHeightCss > 0f -> layoutHeight.toFloat() / totalHeightCss
                                    else -> 1f
                                }

                                val pageSlices = mutableListOf<PageSlice>()
                                var scaledTotalHeightPx = 0
                                // Each slice takes the script's device-pixel values when present.
                                // A page whose CSS top and height are both 1123 at a ratio of
                                // 2.625 gives topPx round(2947.875) = 2948 and heightPx 2948,
                                // covering 2948 to 5896. Tops are clamped at 0 and heights at 1,
                                // and scaledTotalHeightPx tracks the largest bottom edge seen.
                                for (i in 0 until pagesArray.length()) {
                                    val pageObj = pagesArray.getJSONObject(i)
                                    val fallbackY = (i * pageHeightPx).toDouble()
                                    val fallbackHeight = pageHeightPx.toDouble()
                                    val cssTop = pageObj.optDouble("y", fallbackY).toFloat()
                                    val cssHeight = pageObj.optDouble("height", fallbackHeight).toFloat()
                                    val topPxRaw = pageObj.optDouble("topPx", Double.NaN)
                                    val heightPxRaw = pageObj.optDouble("heightPx", Double.NaN)
                                    val scaledTopPx = if (!topPxRaw.isNaN()) topPxRaw.toFloat() else cssTop * cssToViewScale
                                    val scaledHeightPx = if (!heightPxRaw.isNaN()) heightPxRaw.toFloat() else cssHeight * cssToViewScale
                                    val topPx = scaledTopPx.roundToInt().coerceAtLeast(0)
                                    val heightPx = scaledHeightPx.roundToInt().coerceAtLeast(1)
                                    pageSlices.add(PageSlice(topPx, heightPx))
                                    scaledTotalHeightPx = max(scaledTotalHeightPx, topPx + heightPx)
                                }

                                // Fixed-height slices, one per reported page, take over when the
                                // array gave no records.
                                if (pageSlices.isEmpty()) {
                                    for (i in 0 until actualTotalPages) {
                                        val topPx = i * pageHeightPx
                                        pageSlices.add(PageSlice(topPx, pageHeightPx))
                                    }
                                    scaledTotalHeightPx = max(scaledTotalHeightPx, pageHeightPx * actualTotalPages)
                                }

                                android.util.Log.d("PdfExport", "实际页面数: $actualTotalPages, 固定页面高度: $pageHeightPx, 页面区间: ${pageSlices.joinToString(prefix = "[", postfix = "]") { "(${it.top}, ${it.bottom})" }}, cssToViewScale=$cssToViewScale, scaledHeight=$scaledTotalHeightPx, reportedDpr=$reportedDpr")
                                
                                // 计算最大页面底部，确保最后一页的内容不会被截断
                                val maxPageBottom = pageSlices.maxOfOrNull { it.bottom } ?: 0
                                val maxLayoutHeight = kotlin.math.max(layoutHeight, scaledTotalHeightPx)
                                val expectedTotalHeight = kotlin.math.max(maxLayoutHeight, maxPageBottom)
                                // 又或者使用固定页面高度作为备选，确保能完整显示所有页面
                                val fallbackTotalHeight = pageHeightPx * actualTotalPages
                                // finalTotalHeight is the largest of layoutHeight, the furthest
                                // slice bottom, and one fixed page height per page. For 3 pages of
                                // 4910 pixels with layoutHeight 16000, it is max(16000, 14730) =
                                // 16000. The padding that follows then gives max(19200, 17000) =
                                // 19200 as the layout height.
                                val finalTotalHeight = kotlin.math.max(expectedTotalHeight, fallbackTotalHeight)
                                
                                // 确保layout高度足够大，使用计算出的total height加上充足的缓冲
                                val requiredLayoutHeight = (finalTotalHeight * 1.2f).toInt().coerceAtLeast(finalTotalHeight + 1000)
                                
                                android.util.Log.d("PdfExport", "最终布局高度: $requiredLayoutHeight, 内容高度: $finalTotalHeight, 页面底部: $maxPageBottom")
                                
                                val maxDrawableHeight = kotlin.math.min(context.resources.displayMetrics.heightPixels, pageHeightPx * 2)

                                // layout高度必须足够大，确保所有页面的内容都能被正确layout
                                webView.layout(0, 0, pageWidthPx, requiredLayoutHeight)

                                // 确保WebView的内容高度与布局高度匹配
                                webView.post {
                                    // This script is issued from a post, so it reaches the WebView
                                    // a main-loop turn later than the scroll-check script after
                                    // this block, which is issued at once. The scroll check's
                                    // height:auto is therefore applied first, and this fixed
                                    // height of requiredLayoutHeight pixels second. Both replies
                                    // are only logged, and drawNextPage starts before either
                                    // arrives.
                                    webView.evaluateJavascript("""
                                        (function() {
                                            var body = document.body;
                                            var html = document.documentElement;
                                            var minHeight = ${requiredLayoutHeight};
                                            if (body) {
                                                body.style.height = minHeight + 'px';
                                                body.style.minHeight = minHeight + 'px';
                                            }
                                            if (html) {
                                                html.style.height = minHeight + 'px';
                                                html.style.minHeight = minHeight + 'px';
                                            }
                                            return JSON.stringify({
                                                bodyHeight: body ? body.offsetHeight : 0,
                                                htmlHeight: html ? html.offsetHeight : 0,
                                                bodyScrollHeight: body ? body.scrollHeight : 0,
                                                htmlScrollHeight: html ? html.scrollHeight : 0
                                            });
                                        })();
                                    """.trimIndent()) { heightResult ->
                                        try {
                                            // Uses the same unescaping as the page-info parse. A
                                            // null result is treated as an empty object, and a
                                            // failed parse is only logged.
                                            val cleanHeightResult = heightResult?.removeSurrounding("\"")?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: "{}"
                                            val heightData = JSONObject(cleanHeightResult)
                                            val bodyHeight = heightData.optInt("bodyHeight", 0)
                                            val bodyScrollHeight = heightData.optInt("bodyScrollHeight", 0)
                                            android.util.Log.d("PdfExport", "WebView内容高度设置后: bodyHeight=$bodyHeight, bodyScrollHeight=$bodyScrollHeight, 布局高度=$requiredLayoutHeight")
                                        } catch (e: Exception) {
                                            android.util.Log.w("PdfExport", "获取高度信息失败: ${e.message}")
                                        }
                                    }
                                }

                                // 放开body和html的滚动限制并记录滚动高度
                                webView.evaluateJavascript("""
                                    (function() {
                                        var body = document.body;
                                        var html = document.documentElement;
                                        // 确保可以滚动
                                        if (body) {
                                            body.style.overflow = 'visible';
                                            body.style.height = 'auto';
                                        }
                                        if (html) {
                                            html.style.overflow = 'visible';
                                            html.style.height = 'auto';
                                        }
                                        // 触发布局
                                        if (body) body.offsetHeight;
                                        if (html) html.offsetHeight;
                                        return JSON.stringify({
                                            bodyScrollHeight: body ? body.scrollHeight : 0,
                                            bodyOffsetHeight: body ? body.offsetHeight : 0,
                                            htmlScrollHeight: html ? html.scrollHeight : 0,
                                            htmlOffsetHeight: html ? html.offsetHeight : 0
                                        });
                                    })();
                                """.trimIndent()) { scrollCheckResult ->
                                    try {
                                        val cleanScrollResult = scrollCheckResult?.removeSurrounding("\"")?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: "{}"
                                        val scrollData = JSONObject(cleanScrollResult)
                                        android.util.Log.d("PdfExport", "滚动验证: bodyScrollHeight=${scrollData.optInt("bodyScrollHeight", 0)}, bodyOffsetHeight=${scrollData.optInt("bodyOffsetHeight", 0)}, 布局高度=$requiredLayoutHeight")
                                    } catch (e: Exception) {
                                        android.util.Log.w("PdfExport", "滚动验证失败: ${e.message}")
                                    }
                                }

                                // Page counter shared by the nested functions below. It advances
                                // only after a page is finished, so pages are drawn strictly in
                                // order and never two at once, as PdfDocument allows only one open
                                // page at a time.
                                var pageIndex = 0

                                // Draws the page at pageIndex, then calls itself from the final
                                // delayed callback. Once pageIndex reaches actualTotalPages, it
                                // writes and shares instead.
                                fun drawNextPage() {
                                    if (pageIndex >= actualTotalPages) {
                                        // 所有页面绘制完成
                                        // This runs in a posted callback, outside the try/catch
                                        // above, so a failed write is reported here.
                                        try {
                                            // The document is closed in finally on both paths. On
                                            // a write failure the partial file is deleted and
                                            // FAILED is sent. On success the file goes to
                                            // sharePdfFile, which sends the final reply.
                                            FileOutputStream(file).use { fos -> pdfDocument.writeTo(fos) }
                                        } catch (e: Exception) {
                                            android.util.Log.e("PdfExport", "PDF写入失败", e)
                                            file.delete()
                                            cancelPdfRenderTimeout()
                                            releasePdfRenderWebView()
                                            sendPdfResult(request, "FAILED", e.message ?: "PDF生成失败")
                                            return
                                        } finally {
                                            pdfDocument.close()
                                        }
                                        android.util.Log.d("PdfExport", "PDF文件已生成，大小: ${file.length()} bytes，共 $actualTotalPages 页")
                                        cancelPdfRenderTimeout()
                                        sharePdfFile(file, request)
                                        return
                                    }

                                    val currentPageIndex = pageIndex
                                    // Falls back to a fixed-height slice when there are fewer
                                    // slices than pages; for example, index 2 with 4910-pixel
                                    // pages gives top 9820.
                                    val slice = pageSlices.getOrNull(currentPageIndex) ?: PageSlice(currentPageIndex * pageHeightPx, pageHeightPx)
                                    val targetY = slice.top
                                    val targetHeight = slice.height

                                    // Aligns the render view to targetY, waits for scroll and page
                                    // layout to settle, then draws. The script raises body and
                                    // html to at least targetY + 1000 pixels, removes page
                                    // clipping, scrolls three ways, and returns the scroll
                                    // position read synchronously. The 10 ms retry inside it is
                                    // not reflected in that value.
                                    fun drawPageInternal() {
                                        // 使用JavaScript强制滚动，同时通过Android方法确保WebView实际滚动
                                        // 先尝试JavaScript滚动，然后通过Android方法确保实际滚动位置正确
                                        webView.evaluateJavascript("""
                                            (function() {
                                                var targetY = ${targetY};
                                                
                                                // 确保所有容器都允许滚动
                                                var body = document.body;
                                                var html = document.documentElement;
                                                var wrapper = document.querySelector('.pdf-preview-wrapper.export-wrapper');
                                                var pages = document.querySelectorAll('.preview-page.export-page');
                                                
                                                // 确保body和html可以滚动
                                                if (body) {
                                                    body.style.overflow = 'visible';
                                                    body.style.overflowY = 'auto';
                                                    body.style.height = 'auto';
                                                }
                                                if (html) {
                                                    html.style.overflow = 'visible';
                                                    html.style.overflowY = 'auto';
                                                    html.style.height = 'auto';
                                                }
                                                
                                                // 临时移除export-page的overflow限制，允许滚动
                                                var originalOverflows = [];
                                                pages.forEach(function(page, index) {
                                                    originalOverflows[index] = page.style.overflow;
                                                    page.style.overflow = 'visible';
                                                    page.style.overflowY = 'visible';
                                                });
                                                
                                                // 触发布局重新计算
                                                if (body) body.offsetHeight;
                                                if (html) html.offsetHeight;
                                                
                                                // 确保WebView可以滚动
                                                // 首先确保body和html的高度足够大
                                                var bodyHeight = body ? Math.max(body.scrollHeight, body.offsetHeight, targetY + 1000) : targetY + 1000;
                                                var htmlHeight = html ? Math.max(html.scrollHeight, html.offsetHeight, targetY + 1000) : targetY + 1000;
                                                
                                                if (body) {
                                                    body.style.height = bodyHeight + 'px';
                                                    body.style.minHeight = bodyHeight + 'px';
                                                }
                                                if (html) {
                                                    html.style.height = htmlHeight + 'px';
                                                    html.style.minHeight = htmlHeight + 'px';
                                                }
                                                
                                                // 如果wrapper存在，也尝试滚动wrapper
                                                if (wrapper) {
                                                    wrapper.style.overflow = 'visible';
                                                    wrapper.style.overflowY = 'auto';
                                                    wrapper.style.height = 'auto';
                                                }
                                                
                                                // 触发布局重新计算
                                                if (body) body.offsetHeight;
                                                if (html) html.offsetHeight;
                                                
                                                // 尝试多种滚动方法，确保滚动成功
                                                window.scrollTo(0, targetY);
                                                document.documentElement.scrollTop = targetY;
                                                document.body.scrollTop = targetY;
                                                
                                                // 强制触发滚动事件
                                                window.dispatchEvent(new Event('scroll'));
                                                
                                                // 等待一下让滚动生效，然后再次尝试
                                                setTimeout(function() {
                                                    window.scrollTo(0, targetY);
                                                    document.documentElement.scrollTop = targetY;
                                                    document.body.scrollTop = targetY;
                                                }, 10);
                                                
                                                // 获取实际滚动位置
                                                var scrollTop = window.pageYOffset || document.documentElement.scrollTop || document.body.scrollTop || 0;
                                                
                                                return scrollTop;
                                            })();
                                        """.trimIndent()) { scrollResult ->
                                            val actualScrollTop = try {
                                                // A fractional or missing value becomes 0; the
                                                // number is only logged.
                                                scrollResult?.removeSurrounding("\"")?.toIntOrNull() ?: 0
                                            } catch (e: Exception) {
                                                0
                                            }
                                            
                                            android.util.Log.d("PdfExport", "JavaScript滚动到: $targetY, 实际滚动位置: $actualScrollTop")
                                            
                                            // 检查WebView是否可以滚动
                                            val canScroll = webView.canScrollVertically(1) || webView.canScrollVertically(-1)
                                            android.util.Log.d("PdfExport", "WebView滚动能力检查: canScroll=$canScroll, contentHeight=${webView.contentHeight}, height=${webView.height}")
                                            
                                            // 如果WebView无法滚动，尝试强制触发内容高度重新计算
                                            if (!canScroll && webView.contentHeight < targetY + 1000) {
                                                // When the view cannot scroll either way and its
                                                // content height is below targetY + 1000, body and
                                                // html are pinned to targetY + 2000 so a scroll to
                                                // targetY has room. This script is posted and does
                                                // not hold back the steps that follow.
                                                webView.post {
                                                    webView.evaluateJavascript("""
                                                        (function() {
                                                            var body = document.body;
                                                            var html = document.documentElement;
                                                            var minHeight = ${targetY} + 2000;
                                                            if (body) {
                                                                body.style.height = minHeight + 'px';
                                                                body.style.minHeight = minHeight + 'px';
                                                            }
                                                            if (html) {
                                                                html.style.height = minHeight + 'px';
                                                                html.style.minHeight = minHeight + 'px';
                                                            }
                                                            return minHeight;
                                                        })();
                                                    """.trimIndent(), null)
                                                }
                                            }
                                            
                                            // 延迟后使用Android的scrollTo方法确保滚动
                                            webView.postDelayed({
                                                // Sets the native scroll position 50 ms later.
                                                // waitForScrollPosition, started just below, polls
                                                // every 20 ms and can therefore see this scroll
                                                // land.
                                                webView.scrollTo(0, targetY)
                                                val verifiedScrollY = webView.scrollY
                                                android.util.Log.d("PdfExport", "Android scrollTo后: target=$targetY, scrollY=$verifiedScrollY, diff=${kotlin.math.abs(verifiedScrollY - targetY)}")
                                            }, 50)
                                            
                                            // The flow continues even if the scroll never settles.
                                            // The flag only changes a log line here and the draw
                                            // delay further on.
                                            waitForScrollPosition(webView, targetY) { scrollReached ->
                                                if (!scrollReached) {
                                                    android.util.Log.w("PdfExport", "scrollTo未达目标, target=$targetY, current=${webView.scrollY}")
                                                }

                                                // 等待页面高度加载完成
                                                waitForPageLayoutReady(dpr, webView, currentPageIndex, targetHeight) { layoutReady ->
                                                    // 触发重绘
                                                    webView.invalidate()

                                                    // 两次post后检查滚动位置
                                                    webView.post {
                                                        // The nested posts place this check two main-loop
                                                        // turns after the invalidate. A gap of up to 3
                                                        // pixels between scrollY and targetY still counts as
                                                        // aligned.
                                                        webView.post {
                                                            val currentScrollY = webView.scrollY
                                                            val scrollDiff = kotlin.math.abs(currentScrollY - targetY)
                                                            val alignedForDraw = scrollDiff <= 3
                                                            if (!alignedForDraw) {
                                                                android.util.Log.w("PdfExport", "绘制前滚动验证失败: target=$targetY, current=$currentScrollY, diff=$scrollDiff")
                                                            }

                                                            // The wait before drawing grows as the checks fail
                                                            // and is longer for the first page. Aligned and
                                                            // ready gives 300 ms for page one and 100 ms after
                                                            // that; misaligned and not ready gives 600 ms and
                                                            // 400 ms.
                                                            val drawDelay = when {
                                                                alignedForDraw && layoutReady -> if (currentPageIndex == 0) 300L else 100L
                                                                alignedForDraw && !layoutReady -> if (currentPageIndex == 0) 400L else 180L
                                                                !alignedForDraw && layoutReady -> if (currentPageIndex == 0) 500L else 280L
                                                                else -> if (currentPageIndex == 0) 600L else 400L
                                                            }
                                                            webView.postDelayed({
                                                                // 记录绘制前的最终滚动位置
                                                                val finalScrollY = webView.scrollY
                                                                val finalDiff = kotlin.math.abs(finalScrollY - targetY)
                                                                android.util.Log.d("PdfExport", "准备绘制第${currentPageIndex + 1}页，目标Y: $targetY, 当前scrollY: $finalScrollY, diff=$finalDiff, reached=$scrollReached, layoutReady=$layoutReady")

                                                                // 以WebView为源直接绘制到Canvas
                                                                val page = pdfDocument.startPage(
                                                                    android.graphics.pdf.PdfDocument.PageInfo.Builder(pageWidthPx, pageHeightPx, currentPageIndex + 1).create()
                                                                )
                                                                // The page, numbered from 1, is filled white,
                                                                // clipped to one page size and shifted up by targetY
                                                                // before the view draws itself. Only a page-sized
                                                                // window of the view's drawing starting at targetY
                                                                // lands on the page. The restore keeps the clip and
                                                                // translation from leaking into later drawing.
                                                                val canvas = page.canvas
                                                                canvas.drawColor(Color.WHITE)
                                                                canvas.save()
                                                                canvas.clipRect(0f, 0f, pageWidthPx.toFloat(), pageHeightPx.toFloat())
                                                                // 直接平移到目标Y位置进行裁剪绘制，不需要缩放
                                                                val translateY = -targetY.toFloat()
                                                                canvas.translate(0f, translateY)
                                                                // 直接绘制WebView，WebView会绘制其完整内容，Canvas会裁剪多余部分
                                                                webView.draw(canvas)
                                                                canvas.restore()
                                                                pdfDocument.finishPage(page)

                                                                android.util.Log.d("PdfExport", "第${currentPageIndex + 1}/${actualTotalPages}页绘制完成，页面Y位置: $targetY, 页面高度: $targetHeight, translateY: $translateY")

                                                                // Incrementing before the call moves drawNextPage to
                                                                // the next slice. The call runs inside a posted
                                                                // callback, so the stack does not grow from page to
                                                                // page.
                                                                pageIndex++
                                                                drawNextPage()
                                                            }, drawDelay)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // 第一页先等待内容渲染完成
                                    if (currentPageIndex == 0) {
                                        // Only the first page goes through ensureFirstPageReady,
                                        // which may retry for several seconds before calling
                                        // drawPageInternal.
                                        ensureFirstPageReady(webView) {
                                            drawPageInternal()
                                        }
                                    } else {
                                        drawPageInternal()
                                    }
                                }

                                // 开始绘制第一页
                                drawNextPage()
                            } catch (e: Exception) {
                                // Catches failures while parsing the page info or starting the
                                // draw chain. Exceptions thrown later inside posted callbacks do
                                // not reach this block.
                                android.util.Log.e("PdfExport", "Failed to draw pages", e)
                                android.util.Log.e("PdfExport", "JSON string: $result")
                                try {
                                    pdfDocument.close()
                                } catch (e2: Exception) {
                                    // ignore
                                }
                                cancelPdfRenderTimeout()
                                releasePdfRenderWebView()
                                sendPdfResult(request, "FAILED", e.message ?: "PDF生成失败")
                            }
                        }
                    }, 500)
                }
            }
        } catch (e: Exception) {
            // Only synchronous failures of the first evaluateJavascript call land here, since
            // everything after it runs in callbacks.
            android.util.Log.e("PdfExport", "renderPictureToPdf failed", e)
            try {
                pdfDocument.close()
            } catch (e2: Exception) {
                // ignore
            }
            cancelPdfRenderTimeout()
            releasePdfRenderWebView()
            sendPdfResult(request, "FAILED", e.message ?: "PDF生成失败")
        }
    }

    /**
     * Polls scrollY on the main thread until it has stayed within tolerancePx of targetY for
     * stableChecks checks in a row, then reports true; after timeoutMs it reports false. With the
     * defaults, readings 0, 2948, 2948, 2948 against target 2948 give counts 0, 1, 2, 3, so it
     * completes at the fourth check, about 60 ms in. Any reading outside the tolerance resets the
     * count.
     */
    private fun waitForScrollPosition(
        webView: WebView,
        targetY: Int,
        tolerancePx: Int = 2,
        timeoutMs: Long = 4500L,
        checkIntervalMs: Long = 20L,
        stableChecks: Int = 3,
        onComplete: (Boolean) -> Unit,
    ) {
        val startAt = SystemClock.elapsedRealtime()
        // Guards against calling onComplete twice; once it is set, any check still queued returns
        // at once.
        var completed = false
        var stableCount = 0

        val check = object : Runnable {
            override fun run() {
                if (completed) return
                val currentY = webView.scrollY
                val diff = abs(currentY - targetY)
                if (diff <= tolerancePx) {
                    stableCount++
                    if (stableCount >= stableChecks) {
                        completed = true
                        onComplete(true)
                        return
                    }
                } else {
                    stableCount = 0
                }
                // The timeout is tested after the stability check, so a check that reaches the
                // required count at the deadline still reports success.
                if (SystemClock.elapsedRealtime() - startAt >= timeoutMs) {
                    completed = true
                    android.util.Log.w("PdfExport", "滚动超时: target=$targetY, current=$currentY, diff=$diff, stableCount=$stableCount")
                    onComplete(false)
                    return
                }
                webView.postDelayed(this, checkIntervalMs)
            }
        }

        webView.post(check)
    }

    /**
     * Polls the height of the page at pageIndex every 100 ms until it reaches 95 percent of the
     * expected height and holds steady, or until 5 seconds pass. expectedHeightPx is a
     * device-pixel slice height, so it is divided by dpr to compare with getBoundingClientRect:
     * 2948 / 2.625 ≈ 1123.0 CSS pixels, with a minimum of about 1066.9. Holding steady means two
     * successive changes of at most 2 pixels, which takes three positive readings in a row.
     */
    private fun waitForPageLayoutReady(
        dpr: Float,
        webView: WebView,
        pageIndex: Int,
        expectedHeightPx: Int,
        onComplete: (Boolean) -> Unit,
    ) {
        val expectedHeightCss = (expectedHeightPx / dpr).coerceAtLeast(1f)
        val minHeightCss = expectedHeightCss * 0.95f
        val startAt = SystemClock.elapsedRealtime()
        var lastHeight = -1f
        var stableCount = 0

        fun poll() {
            webView.evaluateJavascript("""
                (function() {
                    var pages = document.querySelectorAll('.preview-page.export-page');
                    var page = pages[${pageIndex}];
                    if (!page) { return "-1"; }
                    var rect = page.getBoundingClientRect();
                    return String(rect.height || 0);
                })();
            """.trimIndent()) { heightStr ->
                val height = try {
                    // A missing page returns "-1", and an unparsable reply also becomes -1. That
                    // value fails every test, so the poll ends only at the timeout.
                    heightStr.removeSurrounding("\"").toFloatOrNull() ?: -1f
                } catch (e: Exception) {
                    -1f
                }

                val reachedMin = height >= minHeightCss
                val timedOut = SystemClock.elapsedRealtime() - startAt >= 5000L

                // Both the current and the previous reading must be positive, so the first reading
                // never counts toward stability.
                if (height > 0 && lastHeight > 0 && abs(height - lastHeight) <= 2f) {
                    stableCount++
                } else {
                    stableCount = 0
                }
                lastHeight = height

                val isReady = reachedMin && stableCount >= 2
                if (isReady || timedOut) {
                    if (!isReady) {
                        android.util.Log.w(
                            "PdfExport",
                            "页面${pageIndex + 1}高度未达到预期或未稳定, cssHeight=$height, minCssHeight=$minHeightCss, stableCount=$stableCount"
                        )
                    }
                    onComplete(isReady)
                } else {
                    // Each poll starts from the previous reply, so only one script is outstanding
                    // at a time.
                    webView.postDelayed({ poll() }, 100L)
                }
            }
        }

        poll()
    }
    
    /**
     * Scrolls to the top, expands the first .preview-page.export-page together with its wrapper,
     * tables and table containers, and reads its height, row count and cell count. onReady runs
     * only after a retry check. If there are no tables, the height is 100 CSS pixels or less, or
     * there are no rows or cells, it retries after 300 ms, at most 15 times, then proceeds after
     * 400 ms. When no such page exists, the script returns {}, which counts as no content and is
     * retried.
     */
    private fun ensureFirstPageReady(webView: WebView, retriesLeft: Int = 15, onReady: () -> Unit) {
        // 滚动到顶部
        webView.scrollTo(0, 0)
        
        // 验证第一页内容是否完全渲染，确保所有表格内容都已显示
        webView.evaluateJavascript("""
            (function() {
                var pages = document.querySelectorAll('.preview-page.export-page');
                var firstPage = pages[0];
                if (!firstPage) { return "{}"; }
                
                // 强制展开第一页的所有容器
                var wrapper = document.querySelector('.pdf-preview-wrapper');
                var tables = firstPage.querySelectorAll('table');
                var tableContainers = firstPage.querySelectorAll('.preview-table-inner, .preview-double');
                
                function forceExpand(el) {
                    if (!el) return;
                    el.style.height = 'auto';
                    el.style.minHeight = 'auto';
                    el.style.maxHeight = 'none';
                    el.style.overflow = 'visible';
                    el.style.overflowY = 'visible';
                    el.style.overflowX = 'visible';
                }
                
                forceExpand(firstPage);
                if (wrapper) forceExpand(wrapper);
                tableContainers.forEach(forceExpand);
                tables.forEach(function(table) {
                    forceExpand(table);
                    table.style.display = 'table';
                    table.style.width = '100%';
                });
                
                // 触发布局重新计算
                if (firstPage) firstPage.offsetHeight;
                if (wrapper) wrapper.offsetHeight;
                tables.forEach(function(table) { table.offsetHeight; });
                
                // 检查第一页的表格内容是否完全渲染
                var hasContent = tables.length > 0;
                
                // 检查第一页的实际高度（使用多种方法确保准确性）
                var rect = firstPage.getBoundingClientRect();
                var scrollHeight = firstPage.scrollHeight || 0;
                var offsetHeight = firstPage.offsetHeight || 0;
                var clientHeight = firstPage.clientHeight || 0;
                var actualHeight = Math.max(rect.height || 0, scrollHeight, offsetHeight, clientHeight);
                
                // 检查表格行数
                var rowCount = 0;
                if (tables.length > 0) {
                    for (var i = 0; i < tables.length; i++) {
                        var rows = tables[i].querySelectorAll('tr');
                        rowCount += rows.length;
                    }
                }
                
                // 检查第一页的可见内容
                var visibleCells = 0;
                if (tables.length > 0) {
                    for (var i = 0; i < tables.length; i++) {
                        var cells = tables[i].querySelectorAll('td, th');
                        visibleCells += cells.length;
                    }
                }
                
                return JSON.stringify({
                    hasContent: hasContent,
                    actualHeight: actualHeight,
                    scrollHeight: scrollHeight,
                    offsetHeight: offsetHeight,
                    clientHeight: clientHeight,
                    rowCount: rowCount,
                    visibleCells: visibleCells
                });
            })();
        """.trimIndent()) { result ->
            try {
                // Uses the same unescaping as the other JSON replies. A null result becomes an
                // empty object, and its defaults also count as no content.
                val cleanResult = result?.removeSurrounding("\"")?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: "{}"
                val resultObj = JSONObject(cleanResult)
                val hasContent = resultObj.optBoolean("hasContent", false)
                val actualHeight = resultObj.optDouble("actualHeight", 0.0).toFloat()
                val scrollHeight = resultObj.optDouble("scrollHeight", 0.0).toFloat()
                val offsetHeight = resultObj.optDouble("offsetHeight", 0.0).toFloat()
                val rowCount = resultObj.optInt("rowCount", 0)
                val visibleCells = resultObj.optInt("visibleCells", 0)
                
                android.util.Log.d("PdfExport", "第一页渲染验证: hasContent=$hasContent, actualHeight=$actualHeight, scrollHeight=$scrollHeight, offsetHeight=$offsetHeight, rowCount=$rowCount, visibleCells=$visibleCells")
                
                // 触发WebView重新绘制，确保内容已更新
                webView.invalidate()
                // With the default of 15 retries, up to 16 checks run in all, and the last one
                // always proceeds to onReady.
                webView.post {
                    webView.post {
                        // 如果表格不存在或内容不完整，等待后重试；重试用完（约 5 秒）后照常绘制，
                        // 因为此时超时已取消，没有表格的内容不能一直等下去
                        if (retriesLeft > 0 && (!hasContent || actualHeight <= 100f || rowCount <= 0 || visibleCells <= 0)) {
                            android.util.Log.w("PdfExport", "第一页内容未完全渲染，等待后重试: hasContent=$hasContent, actualHeight=$actualHeight, rowCount=$rowCount, visibleCells=$visibleCells")
                            webView.postDelayed({
                                ensureFirstPageReady(webView, retriesLeft - 1, onReady)
                            }, 300)
                        } else {
                            // 内容已准备好，延迟后开始绘制
                            webView.postDelayed({
                                android.util.Log.d("PdfExport", "第一页内容已准备好，开始绘制")
                                onReady()
                            }, 400)
                        }
                    }
                }
            } catch (e: Exception) {
                // A reply that cannot be parsed is not retried; drawing starts 600 ms later.
                android.util.Log.w("PdfExport", "第一页渲染验证失败: ${e.message}")
                // 即使验证失败，也在延迟后继续绘制
                webView.postDelayed({
                    onReady()
                }, 600)
            }
        }
    }

    /**
     * Does nothing but clear the field when no render view exists, so it can be called from every
     * failure path. The view is removed from its parent before destroy, because a WebView must
     * leave the view hierarchy before it is destroyed.
     */
    private fun releasePdfRenderWebView() {
        pdfRenderWebView?.let { view ->
            detachPdfWebView(view)
            view.stopLoading()
            view.destroy()
        }
        pdfRenderWebView = null
    }

    /**
     * The render view goes into the host WebView's parent so it is attached to a window and can
     * lay out and draw. If the host has no ViewGroup parent, nothing is attached. The identity
     * check keeps the view from being added to the same parent twice.
     */
    private fun attachPdfWebView(target: WebView) {
        val parent = webView.parent as? ViewGroup ?: return
        if (target.parent === parent) return
        parent.addView(target)
    }

    /**
     * Removes the view from whatever ViewGroup holds it and leaves a view without such a parent
     * alone.
     */
    private fun detachPdfWebView(target: WebView) {
        val parent = target.parent as? ViewGroup ?: return
        parent.removeView(target)
    }

    /**
     * Replaces any pending timeout with a new one. If it fires, the render view is released and
     * FAILED is sent. It is removed again in onPageFinished, on errors, and in destroy.
     */
    private fun startPdfRenderTimeout(request: PdfExportRequest, timeoutMs: Long = 30_000L) {
        cancelPdfRenderTimeout()
        val runnable = Runnable {
            releasePdfRenderWebView()
            sendPdfResult(request, "FAILED", "PDF渲染超时")
        }
        pdfTimeoutHandler.postDelayed(runnable, timeoutMs)
        pdfTimeoutRunnable = runnable
    }

    private fun cancelPdfRenderTimeout() {
        pdfTimeoutRunnable?.let { pdfTimeoutHandler.removeCallbacks(it) }
        pdfTimeoutRunnable = null
    }

    /**
     * Hands the file to other apps and sends the final reply. From VERSION_CODES.N on, it uses a
     * FileProvider content URI whose authority is the package name followed by .fileprovider; that
     * provider must be declared and must cover filesDir/pdf_exports. Older versions use a file
     * URI. SUCCESS means the chooser was started, not that a target was picked, and NO_APP covers
     * any failure to start it. The render view and timeout are released on every path.
     */
    private fun sharePdfFile(file: File, request: PdfExportRequest) {
        try {
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            } else {
                Uri.fromFile(file)
            }
            val mime = "application/pdf"
            val opened = shareFile(uri, mime, request.title)
            if (opened) {
                sendPdfResult(request, "SUCCESS", null)
            } else {
                sendPdfResult(request, "NO_APP", "未检测到可打开此文件的应用")
            }
        } catch (e: Exception) {
            sendPdfResult(request, "FAILED", e.message ?: "PDF分享失败")
        }
        releasePdfRenderWebView()
        cancelPdfRenderTimeout()
    }

    /**
     * Builds an ACTION_SEND chooser for the URI, offering up to two app-specific intents first
     * through EXTRA_INITIAL_INTENTS. On top of the grant flags, read permission is granted
     * explicitly to those packages and to every activity that resolves the base intent or the
     * chooser. Any exception, such as having no activity to start, yields false.
     */
    private fun shareFile(uri: Uri, mimeType: String, title: String): Boolean {
        return try {
            val baseIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, title)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val initialIntents = buildShareIntents(uri, mimeType)
            grantUriPermissionsForShareIntents(uri, initialIntents)
            val chooser = Intent.createChooser(baseIntent, "分享到")
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            grantUriPermissionsForIntentTargets(uri, baseIntent)
            grantUriPermissionsForIntentTargets(uri, chooser)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Adds an intent only for each hard-coded target that is installed and resolves. The array may
     * therefore have zero, one or two entries, always in the same order.
     */
    private fun buildShareIntents(uri: Uri, mimeType: String): Array<Intent> {
        val intents = mutableListOf<Intent>()
        createWeChatIntent(uri, mimeType)?.let { intents.add(it) }
        createQQIntent(uri, mimeType)?.let { intents.add(it) }
        return intents.toTypedArray()
    }

    /**
     * Uses the intent's package, or failing that its component's package, and skips intents naming
     * neither. A refused grant is printed and the loop continues.
     */
    private fun grantUriPermissionsForShareIntents(uri: Uri, intents: Array<Intent>) {
        for (intent in intents) {
            val targetPackage = intent.`package`
                ?: intent.component?.packageName
            if (!targetPackage.isNullOrBlank()) {
                try {
                    context.grantUriPermission(
                        targetPackage,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Grants read access to every package whose activity resolves the intent with
     * MATCH_DEFAULT_ONLY. Results without activityInfo are skipped, and a refused grant is logged
     * without stopping the loop.
     */
    private fun grantUriPermissionsForIntentTargets(uri: Uri, baseIntent: Intent) {
        val resolvedTargets = context.packageManager.queryIntentActivities(
            baseIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        for (resolved in resolvedTargets) {
            val pkgName = resolved.activityInfo?.packageName ?: continue
            try {
                context.grantUriPermission(
                    pkgName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: SecurityException) {
                android.util.Log.w("PdfExport", "grantUriPermission failed for $pkgName", e)
            }
        }
    }

    /**
     * Returns an explicit ACTION_SEND intent for a fixed component in a hard-coded package, or
     * null when the package is missing or the component does not resolve. The URI is set both as
     * EXTRA_STREAM and as ClipData, so the read-grant flag covers it. A fixed caption goes under
     * the extra key Kdescription.
     */
    private fun createWeChatIntent(uri: Uri, mimeType: String): Intent? {
        if (!isAppInstalled("com.tencent.mm")) return null
        return Intent(Intent.ACTION_SEND).apply {
            setComponent(
                ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"
                )
            )
            `package` = "com.tencent.mm"
            type = mimeType
            clipData = ClipData.newUri(context.contentResolver, "附件", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra("Kdescription", "来自浣熊英语的单词本")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.takeIf { intent ->
            try {
                context.packageManager.resolveActivity(intent, 0) != null
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Same shape as createWeChatIntent, for another hard-coded package and component, with the
     * fixed caption sent as EXTRA_TEXT instead.
     */
    private fun createQQIntent(uri: Uri, mimeType: String): Intent? {
        if (!isAppInstalled("com.tencent.mobileqq")) return null
        return Intent(Intent.ACTION_SEND).apply {
            setComponent(
                ComponentName(
                    "com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity"
                )
            )
            `package` = "com.tencent.mobileqq"
            type = mimeType
            clipData = ClipData.newUri(context.contentResolver, "附件", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "来自浣熊英语的单词本")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.takeIf { intent ->
            try {
                context.packageManager.resolveActivity(intent, 0) != null
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * getPackageInfo throws when the package is absent or not visible to this app, and any
     * exception counts as not installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replaces each character outside ASCII letters, digits, dot, underscore and hyphen with one
     * underscore. "Unit 3/words" becomes "Unit_3_words", and the default title 单词本 becomes "___".
     */
    private fun sanitizeFileName(name: String): String {
        return name.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * Reply shape is
     * {"type":"PDF_EXPORT_RESULT","requestId":…,"payload":{"status":…,"message":…}}. Status is
     * SUCCESS, NO_APP or FAILED, and message is left out when null, which only the SUCCESS path
     * passes. This method is called from the executor thread as well as the main thread.
     */
    private fun sendPdfResult(request: PdfExportRequest, status: String, message: String?) {
        val json = JSONObject().apply {
            put("type", "PDF_EXPORT_RESULT")
            put("requestId", request.requestId)
            put("payload", JSONObject().apply {
                put("status", status)
                if (message != null) {
                    put("message", message)
                }
            })
        }
        dispatchToWebView(json)
    }

    /**
     * JSONObject.quote turns the serialized reply into a JavaScript string literal, so listeners
     * receive the JSON text as a string and must parse it themselves. It is posted with target
     * origin '*' to the window and to each of its frames, and a failing frame only logs a warning.
     * The script is posted to the host view because evaluateJavascript must run on the main
     * thread, while some callers, such as processPdfExport, run on the executor.
     */
    private fun dispatchToWebView(json: JSONObject) {
        val message = JSONObject.quote(json.toString())
        val script = """
            (function(){
                try {
                    const message = $message;
                    function post(target) {
                        try {
                            if (target && target.postMessage) {
                                target.postMessage(message, '*');
                            }
                        } catch (error) {
                            console.warn('[pdfExportBridge] postMessage to frame failed', error);
                        }
                    }
                    post(window);
                    if (window.frames && window.frames.length) {
                        for (let i = 0; i < window.frames.length; i++) {
                            post(window.frames[i]);
                        }
                    }
                } catch (error) {
                    console.warn('[pdfExportBridge] dispatch error', error);
                }
            })();
        """.trimIndent()
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }
}
