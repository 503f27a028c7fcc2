/*
 * Calls the page bridges directly on the objects registered on the main WebView, as page script
 * would, and checks return values and side effects. It covers the Android interface's consent,
 * device, clipboard, toast and exit calls, the pronunciation URL cache, the on-disk TTS audio
 * cache, and the external browser opener.
 */
package com.dalbenix.jinnianenglish

import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.util.Base64
import com.dalbenix.jinnianenglish.externalbrowser.ExternalBrowserBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageBridgesTest {

    @Test
    fun androidBridge() {
        val activity = startMainActivity()
        val android = bridgeOf(activity, "Android") as AndroidInterface

        // A fresh test app has no consent stored, so the first read is false.
        assertFalse(android.hasPrivacyConsent())
        android.setPrivacyConsentAccepted()
        assertTrue(android.hasPrivacyConsent())

        assertEquals(Build.MODEL, JSONObject(android.getDeviceInfo()).getString("model"))
        assertEquals("com.dalbenix.jinnianenglish", android.getPackageName())
        val version = JSONObject(android.getAppVersion())
        // These are the version name and code the test build reports for the app.
        assertEquals("1.0.0", version.getString("versionName"))
        assertEquals(1, version.getInt("versionCode"))

        assertTrue(JSONObject(android.copyPlainText("JN-2048")).getBoolean("success"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("JN-2048", clipboard!!.primaryClip!!.getItemAt(0).text.toString())

        android.showToast("已复制")
        // The toast and the exit are posted to the main thread, so the looper must run before
        // either can be seen.
        idleMain()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())

        android.exitApp()
        idleMain()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pronunciationCache() {
        val cache = bridgeOf(startMainActivity(), "PronunciationCacheBridge") as PronunciationCacheBridge
        assertTrue(cache.write("apple", "https://dict/apple.mp3"))
        assertEquals("https://dict/apple.mp3", cache.read("apple"))
        // An empty value deletes the entry.
        assertTrue(cache.write("apple", ""))
        assertNull(cache.read("apple"))

        cache.write("pear", "p")
        cache.write("plum", "q")
        assertTrue(cache.remove("pear"))
        assertNull(cache.read("pear"))
        assertTrue(cache.clear())
        assertNull(cache.read("plum"))

        // Blank or empty keys are refused, and a null key reads as null instead of throwing.
        assertFalse(cache.write(" ", "x"))
        assertFalse(cache.remove(""))
        assertNull(cache.read(null))
    }

    @Test
    fun ttsAudioCache() {
        val activity = startMainActivity()
        val tts = bridgeOf(activity, "TtsAssetBridge") as TtsAssetBridge
        // Four fixed bytes, encoded without line breaks, serve as the audio; only the round trip
        // matters.
        val audio = Base64.encodeToString(byteArrayOf(82, 73, 70, 70), Base64.NO_WRAP)

        // The page path word/tts_audio/<name> maps to filesDir/tts_audio_cache/<name>, and the
        // file-URL call accepts the path with or without a leading slash.
        assertTrue(tts.writeTtsAssetBase64("word/tts_audio/apple.wav", audio, "wav"))
        val read = JSONObject(tts.readTtsAssetBase64("word/tts_audio/apple.wav")!!)
        assertEquals(audio, read.getString("base64"))
        assertEquals("wav", read.getString("format"))
        val stored = File(activity.filesDir, "tts_audio_cache/apple.wav")
        assertEquals("file://${stored.absolutePath}", tts.getTtsAssetFileUrl("/word/tts_audio/apple.wav"))

        // Format mp3 stores .mp3, and a read of the .wav name finds it.
        assertTrue(tts.writeTtsAssetBase64("word/tts_audio/pear.wav", audio, "mp3"))
        assertTrue(File(activity.filesDir, "tts_audio_cache/pear.mp3").isFile)
        assertEquals("mp3", JSONObject(tts.readTtsAssetBase64("word/tts_audio/pear.wav")!!).getString("format"))

        // Only paths under word/tts_audio are accepted, and any .. segment is refused, even one
        // that would land back inside the cache folder.
        assertFalse(tts.writeTtsAssetBase64("word/other/apple.wav", audio, "wav"))
        assertFalse(tts.writeTtsAssetBase64("word/tts_audio/../../shared_prefs/x.wav", audio, "wav"))
        assertNull(tts.readTtsAssetBase64("word/tts_audio/../tts_audio/apple.wav"))
        assertNull(tts.getTtsAssetFileUrl("other/apple.wav"))
        // A valid path whose file was never written gives no URL.
        assertNull(tts.getTtsAssetFileUrl("word/tts_audio/missing.wav"))
    }

    @Test
    fun externalBrowser() {
        val activity = startMainActivity()
        val browser = bridgeOf(activity, "ExternalBrowserBridge") as ExternalBrowserBridge

        assertTrue(JSONObject(browser.openUrl("https://example.com/help")).getBoolean("success"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help", view.dataString)
        // The link is opened through a chooser around a browsable VIEW intent, not started
        // directly.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))

        assertEquals("链接为空", JSONObject(browser.openUrl(" ")).getString("message"))
        // Only http and https are accepted. An intent: link is refused with a message, and no
        // activity is started.
        val refused = JSONObject(browser.openUrl("intent://scan#Intent;end"))
        assertFalse(refused.getBoolean("success"))
        assertEquals("仅支持 http/https 链接", refused.getString("message"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
