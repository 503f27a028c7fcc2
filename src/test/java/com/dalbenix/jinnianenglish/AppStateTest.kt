/*
 * Drives MainActivity through pause, resume, stop, state saving, recreation and destroy with
 * Robolectric. After each step it checks which script the WebView was given and what the
 * process-wide AppStateManager and the saved Bundle hold. The same manager instance is read before
 * and after recreation, so the test relies on it outliving each activity.
 */
package com.dalbenix.jinnianenglish

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    @Test
    fun keepAppStateAcrossRecreation() {
        val state = AppStateManager.getInstance(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        val webView = webViewOf(controller.get())
        val shadow = shadowOf(webView)
        val url = webView.url

        controller.pause()
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.notifyAppBackground"))
        assertEquals(url, state.getWebViewState().first)
        assertFalse(state.isForeground())

        controller.resume()
        assertTrue(state.isForeground())

        controller.pause().stop()
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.saveAllStates()"))

        // These are the Bundle keys the recreated activity reads back. "words" is the page the
        // test expects to be current after a fresh start.
        val bundle = Bundle()
        controller.saveInstanceState(bundle)
        assertEquals(url, bundle.getString("webview_url"))
        assertEquals("words", bundle.getString("current_page"))
        assertTrue(bundle.getBoolean("is_foreground"))
        assertTrue(bundle.getLong("last_timestamp") > 0)

        // A new activity built from that Bundle puts its values back into AppStateManager.
        state.clearState()
        // clearState above empties the manager first, so the values asserted after recreation can
        // only have come from the Bundle.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup(bundle)
        idleMain()
        assertEquals(url, state.getWebViewState().first)
        assertEquals("words", state.getCurrentPage())
        assertTrue(state.shouldRestoreState())

        // Once destroyed, the activity's WebView is no longer held by the process-wide manager.
        recreated.pause().stop().destroy()
        val afterDestroy = Bundle()
        state.saveInstanceState(afterDestroy)
        assertNull(afterDestroy.getString("webview_url"))
    }
}
