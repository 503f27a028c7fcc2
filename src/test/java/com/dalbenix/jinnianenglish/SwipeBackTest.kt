package com.dalbenix.jinnianenglish

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's WebView provider takes no frame, so its WebViews stay 0 x 0; this shadow sizes a
 * WebView through View.setFrame, as the device's provider does, so the swipe threshold has a width.
 */
@Implements(WebView::class)
class SizedShadowWebView : ShadowWebView() {
    @RealObject
    private lateinit var realWebView: WebView

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, realWebView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SizedShadowWebView::class])
class SwipeBackTest {

    @Test
    fun swipeBack() {
        val activity = startMainActivity()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        val gesture = bridgeOf(activity, "NativeSwipeBackBridge") as SwipeBackController.GestureBridge
        val touch = shadow.onTouchListener
        // Each call sends one event at y = 100. The result says whether the listener consumed it.
        fun send(action: Int, x: Float) =
            touch.onTouch(webView, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100f, 0))
        // At a width of 400, a quarter is 100 px.
        webView.layout(0, 0, 400, 700)

        // Past a quarter of the width from the left edge: success.
        assertTrue(send(MotionEvent.ACTION_DOWN, 5f))
        // Distance is measured from the down point: 65 - 5 = 60.
        assertTrue(send(MotionEvent.ACTION_MOVE, 65f))
        assertTrue(shadow.lastEvaluatedJavascript.contains("onGesture('move',60.0,false)"))
        val moving = JSONObject(gesture.getGestureState())
        assertTrue(moving.getBoolean("active"))
        assertEquals("move", moving.getString("phase"))
        // 115 - 5 = 110, which is past 100, so the swipe succeeds.
        assertTrue(send(MotionEvent.ACTION_UP, 115f))
        assertTrue(shadow.lastEvaluatedJavascript.contains("finishTracking('end',110.0,true)"))
        assertTrue(JSONObject(gesture.getGestureState()).getBoolean("success"))

        // A drag short of a quarter of the width cancels.
        send(MotionEvent.ACTION_DOWN, 5f)
        // 95 - 5 = 90, which is short of 100, so the swipe is cancelled.
        send(MotionEvent.ACTION_MOVE, 95f)
        send(MotionEvent.ACTION_UP, 95f)
        assertTrue(shadow.lastEvaluatedJavascript.contains("finishTracking('cancel',90.0,false)"))
        assertEquals("cancel", JSONObject(gesture.getGestureState()).getString("phase"))

        // A drag turned back to the left is cancelled once; the rest of that touch is not reported.
        send(MotionEvent.ACTION_DOWN, 5f)
        send(MotionEvent.ACTION_MOVE, 95f)
        // Moving back left of the start cancels with the last distance reached, 90.
        send(MotionEvent.ACTION_MOVE, 2f)
        assertTrue(shadow.lastEvaluatedJavascript.contains("finishTracking('cancel',90.0,false)"))
        // Later events of the same touch are not consumed, and the last script stays the same
        // cancel.
        assertFalse(send(MotionEvent.ACTION_MOVE, 300f))
        assertFalse(send(MotionEvent.ACTION_UP, 300f))
        assertTrue(shadow.lastEvaluatedJavascript.contains("finishTracking('cancel',90.0,false)"))
        assertEquals("cancel", JSONObject(gesture.getGestureState()).getString("phase"))

        // A touch away from the edge is left to the page.
        assertFalse(send(MotionEvent.ACTION_DOWN, 200f))
        assertFalse(send(MotionEvent.ACTION_MOVE, 390f))
        assertEquals("idle", JSONObject(gesture.getGestureState()).getString("phase"))
    }
}
