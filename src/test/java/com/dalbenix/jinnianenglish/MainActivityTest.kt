/*
 * Checks MainActivity's start-up, system back handling and recovery from a dead renderer, driving
 * the activity with Robolectric and answering the WebView's script callbacks by hand. Script
 * results are passed back as JSON-quoted strings such as "1", the form evaluateJavascript uses for
 * a string value.
 */
package com.dalbenix.jinnianenglish

import android.view.View
import android.webkit.RenderProcessGoneDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun start() {
        val activity = startMainActivity()
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        // Each of these ten names must be registered as a script interface on the WebView at
        // start-up.
        for (name in listOf(
            "Android", "AndroidLogger", "AppStoreBridge", "PronunciationCacheBridge", "TtsAssetBridge",
            "WeChatLoginBridge", "WeChatPayBridge", "ExternalBrowserBridge", "NativeSwipeBackBridge",
            "AndroidAttachmentBridge"
        )) {
            assertNotNull(name, shadow.getJavascriptInterface(name))
        }
        // A cold start loads the bundled SPA with coldBoot=1, and the root holds the WebView plus
        // a splash view on top.
        assertEquals("file:///android_asset/spa-app/spa-app.html?coldBoot=1", shadow.lastLoadedUrl)
        assertEquals("splash overlay above the WebView", 2, splashRoot(activity).childCount)

        // The page reports it is ready, as spa-app.html does once loaded; the splash stays at least
        // 300 ms of wall-clock time.
        Thread.sleep(300)
        (shadow.getJavascriptInterface("Android") as AndroidInterface).notifySPAReady()
        // The extra idle time lets the posted splash removal run, leaving only the WebView in the
        // root.
        idleMain(500)

        assertEquals(1, splashRoot(activity).childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        println("✅ [Start] splash removed, page loaded: ${shadow.lastLoadedUrl}")
    }

    @Test
    fun systemBack() {
        val activity = startMainActivity()
        val shadow = shadowOf(webViewOf(activity))

        // The page consumes the back press: the task stays.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadow.lastEvaluatedJavascript.contains("__nativeTriggerUiBack"))
        // Answering the back script with "1" means the page handled the press, so after the waits
        // the task must still be in front.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        Thread.sleep(200)
        idleMain(1000)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        assertTrue(shadow.lastEvaluatedJavascript.contains("__nativeTriggerUiBack"))

        // Not consumed while a sub page is still shown: asked once more, and one press stays one step.
        activity.onBackPressedDispatcher.onBackPressed()
        // A "0" makes the activity ask the page about a sub-page iframe, and a "1" to that
        // question leads to a second back request.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        waitForMain { shadow.lastEvaluatedJavascript.contains("subPageIframe") }
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        waitForMain { shadow.lastEvaluatedJavascript.contains("__nativeTriggerUiBack") }
        // The retry's callback is kept and an unrelated script is run before answering. If that
        // answer started yet another back request, the last script would no longer be nothingElse,
        // so one press must stay one step.
        val retry = shadow.lastEvaluatedJavascriptCallback
        webViewOf(activity).evaluateJavascript("nothingElse", null)
        retry.onReceiveValue("\"1\"")
        Thread.sleep(200)
        idleMain(1000)
        assertEquals("nothingElse", shadow.lastEvaluatedJavascript)

        // Not consumed and no sub page: JS is told, and the task moves to the back.
        activity.onBackPressedDispatcher.onBackPressed()
        // Two "0" answers mean nothing consumed the press and no sub page is open, so the page is
        // told to minimize and the task moves to the back.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        waitForMain { shadow.lastEvaluatedJavascript.contains("subPageIframe") }
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"0\"")
        waitForMain { shadow.lastEvaluatedJavascript.contains("notifyAppMinimize") }
        idleMain(500)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun renderProcessGoneRebuildsWebView() {
        val activity = startMainActivity()
        val dead = webViewOf(activity)
        // A crash detail is enough to reach the handler, whose true return tells the platform the
        // app dealt with the dead renderer.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, detail))

        // A new WebView replaces the dead one, which is destroyed. The new one reloads the
        // cold-boot URL with the bridges registered again.
        val rebuilt = webViewOf(activity)
        assertNotSame(dead, rebuilt)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertEquals("file:///android_asset/spa-app/spa-app.html?coldBoot=1", shadowOf(rebuilt).lastLoadedUrl)
        assertNotNull(shadowOf(rebuilt).getJavascriptInterface("Android"))
    }
}
