/*
 * Plays the page's side of the attachment bridge. Each test posts a NOTIFICATION_ATTACHMENT_OPEN
 * message as JSON text and waits until the bridge evaluates a result script on the main WebView
 * that names the same requestId. It then checks that script, the file left under
 * cacheDir/notification_attachments/<notificationId>/<name>, and the chooser started to open it. A
 * source is a data URL, a URL served by a local HTTP server, or nothing at all.
 */
package com.dalbenix.jinnianenglish

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AttachmentBridgeTest {

    /**
     * Builds the message the way the page sends it. attachmentId is derived from requestId, and
     * the MIME type is always text/plain, which the opened VIEW intent is later checked against.
     */
    private fun openMessage(requestId: String, notificationId: String, name: String, source: JSONObject) = JSONObject()
        .put("type", "NOTIFICATION_ATTACHMENT_OPEN")
        .put("requestId", requestId)
        .put("payload", JSONObject().put("notificationId", notificationId).put("attachmentId", "att-$requestId")
            .put("name", name).put("mimeType", "text/plain").put("source", source))
        .toString()

    /** Posts the page's message and waits for the result the bridge posts back to the page. */
    private fun open(activity: MainActivity, message: String, requestId: String): String {
        val page = shadowOf(webViewOf(activity))
        callJs(bridgeOf(activity, "AndroidAttachmentBridge"), "postMessage", message)
        // The wait is keyed on requestId because an earlier result script may still be the last
        // one evaluated; a matching id shows this reply belongs to this message.
        waitForMain { page.lastEvaluatedJavascript.contains(requestId) }
        val script = page.lastEvaluatedJavascript
        assertTrue(script.contains("NOTIFICATION_ATTACHMENT_RESULT"))
        return script
    }

    /** The chooser started for the file: a view of it through the app's FileProvider. */
    private fun assertOpenedThroughFileProvider(activity: MainActivity) {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real VIEW intent in EXTRA_INTENT, so the checks look inside that
        // intent rather than at the chooser.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.dalbenix.jinnianenglish.fileprovider", view.data!!.authority)
    }

    @Test
    fun openNotificationAttachment() {
        val activity = startMainActivity()
        val result = open(activity, openMessage("r1", "n1", "note.txt",
            JSONObject().put("dataUrl", "data:text/plain;base64,aGVsbG8=")), "r1")
        assertTrue(result.contains("SUCCESS"))
        // The folder and the file name come straight from the message, so the expected path is the
        // notificationId, then the name, under the cache.
        assertEquals("hello", File(activity.cacheDir, "notification_attachments/n1/note.txt").readText())
        assertOpenedThroughFileProvider(activity)

        // Two Chinese names in one notification keep their own files; a JSON null url means none.
        val first = open(activity, openMessage("r5", "n5", "作业.txt",
            JSONObject().put("url", JSONObject.NULL).put("dataUrl", "data:text/plain;base64,aGVsbG8=")), "r5")
        assertTrue(first.contains("SUCCESS"))
        open(activity, openMessage("r6", "n5", "答案.txt", JSONObject().put("dataUrl", "data:text/plain;base64,d29ybGQ=")), "r6")
        assertEquals("world", File(activity.cacheDir, "notification_attachments/n5/答案.txt").readText())
    }

    @Test
    fun downloadsFromUrl() {
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/plan.txt") { exchange ->
            val body = "study plan".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val activity = startMainActivity()
            val url = "http://127.0.0.1:${server.address.port}/files/plan.txt"
            val result = open(activity, openMessage("r2", "n2", "plan.txt", JSONObject().put("url", url)), "r2")
            assertTrue(result.contains("SUCCESS"))
            assertEquals("study plan", File(activity.cacheDir, "notification_attachments/n2/plan.txt").readText())
            assertOpenedThroughFileProvider(activity)

            // The connection drops partway: FAILED, and no partial file is left for the cache.
            val dropping = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            thread {
                dropping.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(4096))
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nstudy plan\r\n".toByteArray())
                }
            }
            val cut = open(activity, openMessage("r7", "n2", "cut.txt",
                JSONObject().put("url", "http://127.0.0.1:${dropping.localPort}/files/cut.txt")), "r7")
            // Closed only after the result has come back, once the single accepted connection is
            // no longer needed.
            dropping.close()
            assertTrue(cut.contains("FAILED"))
            assertFalse(File(activity.cacheDir, "notification_attachments/n2/cut.txt").exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun escapingFolderOrNoSourceFails() {
        val activity = startMainActivity()
        // A notificationId of ../../files would climb out of the attachment folder into filesDir.
        // The bridge must refuse it, and no x.txt may appear there.
        val escaping = open(activity, openMessage("r3", "../../files", "x.txt",
            JSONObject().put("dataUrl", "data:text/plain;base64,aGVsbG8=")), "r3")
        assertTrue(escaping.contains("FAILED"))
        assertTrue(!File(activity.filesDir, "x.txt").exists())

        // An empty source object, with neither url nor dataUrl, also yields FAILED.
        val noSource = open(activity, openMessage("r4", "n4", "empty.txt", JSONObject()), "r4")
        assertTrue(noSource.contains("FAILED"))
    }
}
