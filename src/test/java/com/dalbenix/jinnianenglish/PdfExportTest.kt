/*
 * Drives the PDF export bridge end to end with a shadowed PdfDocument. The test posts a
 * PDF_EXPORT_OPEN message and finds the off-screen render WebView the bridge adds to the root. It
 * then plays the export page by finishing its load and answering each script the bridge evaluates,
 * until a PDF_EXPORT_RESULT script reaches the main WebView. Finally it checks the file under
 * filesDir/pdf_exports, the share chooser, and that the render view is removed on success, on
 * failure and on timeout.
 */
package com.dalbenix.jinnianenglish

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.IdentityHashMap

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class PdfExportTest {

    private fun exportMessage(html: String) = JSONObject()
        .put("type", "PDF_EXPORT_OPEN")
        .put("requestId", "req-1")
        .put("payload", JSONObject().put("title", "Unit 1").put("html", html))
        .toString()

    private val pageHtml = "<div class=\"preview-page export-page\"><table><tr><td>apple</td></tr></table></div>"

    /**
     * The render view is any WebView in the root other than the main one; null means the bridge
     * has not added it yet or has already removed it.
     */
    private fun renderViewOf(activity: MainActivity): WebView? {
        val root = splashRoot(activity)
        return (0 until root.childCount).map { root.getChildAt(it) }
            .filterIsInstance<WebView>().firstOrNull { it !== webViewOf(activity) }
    }

    /** What the export page answers to each script the bridge runs on the render view: two A4 pages. */
    private fun pageAnswer(script: String, pageHeightPx: Int, firstPageHasTable: Boolean): String {
        val pages = JSONArray()
        // Two pages of equal height stacked one after the other, so page i starts at i times
        // pageHeightPx; with 1870 px pages the second starts at 1870.
        for (i in 0 until 2) pages.put(JSONObject().put("y", i * pageHeightPx).put("height", pageHeightPx)
            .put("topPx", i * pageHeightPx).put("heightPx", pageHeightPx))
        return when {
            script.contains("totalPages: pages.length") -> JSONObject.quote(JSONObject().put("totalPages", 2)
                .put("totalHeightPx", 2 * pageHeightPx).put("devicePixelRatio", 1).put("pages", pages).toString())
            // The table check gets an empty object when firstPageHasTable is false.
            script.contains("visibleCells") -> if (!firstPageHasTable) "\"{}\"" else JSONObject.quote(JSONObject()
                .put("hasContent", true).put("actualHeight", pageHeightPx).put("rowCount", 1).put("visibleCells", 1).toString())
            script.contains("rect.height || 0") -> "\"$pageHeightPx\""
            script.contains("getActualContentHeight") || script.contains("documentElement.clientHeight") -> "${2 * pageHeightPx}"
            else -> "\"{}\""
        }
    }

    /**
     * Sends the export request, then plays the export page: the load finishes, then each script the
     * bridge runs is answered, until the result reaches the main page. Returns that result script.
     */
    private fun playExport(activity: MainActivity, firstPageHasTable: Boolean = true): String {
        val main = shadowOf(webViewOf(activity))
        // Sets the main WebView's last script to a marker, so a result from an earlier export in
        // the same activity is not mistaken for this one.
        webViewOf(activity).evaluateJavascript("// an earlier result is not this one", null)
        callJs(bridgeOf(activity, "AndroidPdfExportBridge"), "postMessage", exportMessage(pageHtml))
        waitForMain { renderViewOf(activity) != null }
        val render = renderViewOf(activity)!!
        val shadow = shadowOf(render)
        assertEquals("file:///android_asset/word/twobook/pdf/", shadow.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("apple"))

        // A4 height in inches times ydpi gives the page height in pixels. For example, 11690 mils
        // is 11.69 in, which at 160 ydpi rounds to 1870 px.
        val pageHeightPx = (android.print.PrintAttributes.MediaSize.ISO_A4.heightMils / 1000f * activity.resources.displayMetrics.ydpi).let { Math.round(it) }
        shadow.webViewClient.onPageFinished(render, "file:///android_asset/word/twobook/pdf/")
        // Callbacks already answered are remembered by identity, so only scripts the bridge has
        // newly run get answered.
        val answered = IdentityHashMap<ValueCallback<String>, Unit>()
        fun answerLatest() {
            while (true) {
                // Answering can make the bridge run its next script at once, so the loop continues
                // until the latest callback is one already answered.
                val callback = shadow.lastEvaluatedJavascriptCallback ?: return
                if (answered.put(callback, Unit) != null) return
                callback.onReceiveValue(pageAnswer(shadow.lastEvaluatedJavascript, pageHeightPx, firstPageHasTable))
            }
        }
        var steps = 0
        // Up to 6000 rounds of 10 ms of looper time, about 60 s, give the bridge's waits room to
        // finish before the assert fails.
        while (!main.lastEvaluatedJavascript.contains("PDF_EXPORT_RESULT") && steps++ < 6000) {
            answerLatest()
            idleMain(10)
        }
        assertTrue(main.lastEvaluatedJavascript.contains("PDF_EXPORT_RESULT"))
        return main.lastEvaluatedJavascript
    }

    @Test
    fun exportWordListAsPdf() {
        val activity = startMainActivity()
        assertTrue(playExport(activity).contains("SUCCESS"))
        val pdf = File(activity.filesDir, "pdf_exports/Unit_1.pdf")
        val text = pdf.readText()
        assertTrue(text.startsWith("%PDF"))
        // /Count 2 shows the PDF holds both pages of the answered layout.
        assertTrue(text.contains("/Count 2"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.dalbenix.jinnianenglish.fileprovider", uri.authority)
        assertEquals(null, renderViewOf(activity))
    }

    @Test
    fun firstPageWithoutTableOrFailedWrite() {
        val activity = startMainActivity()
        val pdf = File(activity.filesDir, "pdf_exports/Unit_1.pdf")
        // A first page without a table is waited for a while, then drawn as it is.
        assertTrue(playExport(activity, firstPageHasTable = false).contains("SUCCESS"))
        assertTrue(pdf.readText().contains("/Count 2"))

        // The PDF cannot be written (a folder stands in its place): FAILED, and the render view is let go.
        pdf.delete()
        File(pdf, "keep").mkdirs()
        assertTrue(playExport(activity).contains("FAILED"))
        assertEquals(null, renderViewOf(activity))
    }

    @Test
    fun blankHtmlOrNoRenderFails() {
        val activity = startMainActivity()
        val main = shadowOf(webViewOf(activity))
        val bridge = bridgeOf(activity, "AndroidPdfExportBridge")

        // A blank html payload fails without any render view being left in the root.
        callJs(bridge, "postMessage", exportMessage(" "))
        waitForMain { main.lastEvaluatedJavascript.contains("PDF_EXPORT_RESULT") }
        assertTrue(main.lastEvaluatedJavascript.contains("FAILED"))
        assertEquals(null, renderViewOf(activity))

        // The render view never finishes loading: FAILED after the 30 s timeout.
        callJs(bridge, "postMessage", exportMessage(pageHtml))
        waitForMain { renderViewOf(activity) != null }
        // onPageFinished is never called here, so only advancing the looper clock past the limit
        // can end the export.
        idleMain(30_000)
        assertTrue(main.lastEvaluatedJavascript.contains("PDF渲染超时"))
        assertEquals(null, renderViewOf(activity))
    }
}
