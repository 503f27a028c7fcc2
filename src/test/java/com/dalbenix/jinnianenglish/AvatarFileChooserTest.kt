/*
 * Tests the WebChromeClient installed on the main WebView, which is an AvatarFileChooserBridge. A
 * file input's accept types should become a chooser around a GET_CONTENT intent, and the picked or
 * cancelled result should reach the page's ValueCallback. The test also checks that script alert,
 * confirm and prompt dialogs are each handled and confirmed at once.
 */
package com.dalbenix.jinnianenglish

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvatarFileChooserTest {

    /**
     * Fixed file-input parameters in single-file mode with no capture; only the accept types vary
     * between calls.
     */
    private class ImageInput(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun avatarPicker() {
        val activity = startMainActivity()
        val webView = webViewOf(activity)
        val chooser = shadowOf(webView).webChromeClient as AvatarFileChooserBridge
        // Starts as an empty array rather than null, so the cancel case below can be seen setting
        // it to null.
        var picked: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { picked = it }

        assertTrue(chooser.onShowFileChooser(webView, callback, ImageInput(arrayOf("image/png", "image/jpeg"))))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val getContent = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The first accept type becomes the intent type, and the whole list goes into
        // EXTRA_MIME_TYPES.
        assertEquals("image/png", getContent.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)

        // Cancel answers null.
        chooser.onShowFileChooser(webView, callback, ImageInput(arrayOf("image/*")))
        // The same callback is reused, so the cancelled result overwrites the earlier picked array
        // with null.
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun jsDialogsAnswered() {
        val activity = startMainActivity()
        val chooser = shadowOf(webViewOf(activity)).webChromeClient as AvatarFileChooserBridge
        val answers = mutableListOf<JsResult>()
        val receiver = JsResult.ResultReceiver { answers.add(it) }

        assertTrue(chooser.onJsAlert(null, null, "hi", JsResult(receiver)))
        assertTrue(chooser.onJsConfirm(null, null, "ok?", JsResult(receiver)))
        assertTrue(chooser.onJsPrompt(null, null, "name?", "Tom", JsPromptResult(receiver)))
        assertEquals(listOf(true, true, true), answers.map { it.result })
        // The prompt is confirmed with an empty string rather than the offered default, Tom.
        assertEquals("", (answers[2] as JsPromptResult).stringResult)
    }
}
