package com.dalbenix.jinnianenglish

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/**
 * Test stand-in for the device's PDF engine, which Robolectric does not have behind PdfDocument:
 * the document's Java side runs as it is, and writeTo writes a minimal PDF with one blank page per
 * finished page, at each page's size.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument

    /**
     * Any non-zero handle will do, because this shadow keeps no native state behind it.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(documentPtr: Long) {}

    @Implementation
    protected fun nativeClose(documentPtr: Long) {}

    @Implementation
    protected fun nativeWriteTo(documentPtr: Long, out: OutputStream, chunk: ByteArray) {
        // The real document's pages list describes each finished page. Objects are numbered 1 for
        // the catalog, 2 for the page tree, and 3 onward for the pages. With two pages, Kids is "3
        // 0 R 4 0 R" and Count is 2.
        val pages = document.pages
        val kids = pages.indices.joinToString(" ") { "${it + 3} 0 R" }
        val pdf = StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n")
        pdf.append("2 0 obj <</Type/Pages/Kids[$kids]/Count ${pages.size}>> endobj\n")
        pages.forEachIndexed { i, page ->
            pdf.append("${i + 3} 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 ${page.pageWidth} ${page.pageHeight}]>> endobj\n")
        }
        pdf.append("trailer <</Root 1 0 R>>\n%%EOF\n")
        out.write(pdf.toString().toByteArray())
    }

    companion object {
        /**
         * The native method is static, so it is shadowed from the companion. A fresh Canvas gives
         * each page a canvas handle to draw on.
         */
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(documentPtr: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas().nativeCanvasWrapper
    }
}
