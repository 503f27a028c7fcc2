/*
 * Tracks a rightward drag that starts near the left edge of a WebView and reports its progress to
 * the page in two ways: by pushing JS calls and through a state object the page can poll. install
 * gives each WebView one Holder, kept in a weak map, and registers that Holder's GestureBridge as
 * a JS interface. It also turns off long-press and sends every touch event to Holder.onTouchEvent.
 * A gesture begins on ACTION_DOWN inside the edge strip and becomes a drag once it moves more than
 * 10 px right without being steeper than 45°. It ends on UP or CANCEL, with beginTracking,
 * onGesture and finishTracking reaching the page in that order, and distances are divided by
 * screen density before they are sent.
 */
package com.dalbenix.jinnianenglish

import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan

/**
 * 自定义右滑返回控制器
 * - 从左侧边缘按下并向右拖动时，通过 JS 回调把位移通知页面
 * - 成功判定：超过阈值(WebView 宽度 25%)才算成功
 */
object SwipeBackController {
    /**
     * Physical pixels of rightward travel needed before a touch counts as a drag; below this, MOVE
     * events are consumed but not reported to the page.
     */
    private const val MIN_SWIPE_DELTA_PX = 10f
    /**
     * Fraction of the WebView width the finger must pass at release for success; for example, a
     * WebView 1080 px wide needs more than 270 px.
     */
    private const val SWIPE_THRESHOLD_RATIO = 0.25f

    // 每个 WebView 对应一个 Holder，WebView 被回收后自动移除
    private val holders = WeakHashMap<WebView, Holder>()

    class GestureBridge {
        @Volatile
        private var active = false
        @Volatile
        private var phase = "idle"
        @Volatile
        private var deltaPx = 0f
        @Volatile
        private var success = false

        fun update(active: Boolean, phase: String, deltaPx: Float, success: Boolean) {
            this.active = active
            this.phase = phase
            this.deltaPx = deltaPx
            this.success = success
        }

        fun reset() {
            update(false, "idle", 0f, false)
        }

        @JavascriptInterface
        fun getGestureState(): String {
            // Builds the JSON by hand, for example
            // {"active":true,"phase":"move","delta":42.5,"success":false}.
            return "{\"active\":$active,\"phase\":\"$phase\",\"delta\":$deltaPx,\"success\":$success}"
        }
    }

    // 每个 WebView 一个独立实例：独立的 bridge + 独立的手势状态
    private class Holder(private val webViewRef: WeakReference<WebView>) {
        constructor(webView: WebView) : this(WeakReference(webView))
        val bridge = GestureBridge()

        // 手势状态 — 每个 holder 独立，不共享
        private var startX = 0f
        private var startY = 0f
        private var tracking = false   // 左边缘按下后就设为 true
        private var dragging = false   // 向右移动超过最小距离后设为 true
        private var dragStartedNotified = false
        private var lastMoveDelta = 0f
        /**
         * The edge strip is 30 dp wide; at density 3 that is 90 px, which is also the fallback
         * when the WebView is already gone.
         */
        private val edgeWidthPx = webViewRef.get()?.resources?.displayMetrics?.let { 30f * it.density } ?: 90f
        private val density = webViewRef.get()?.resources?.displayMetrics?.density ?: 1f
        /**
         * tan(45°) = 1, so a move is accepted only while vertical travel is no greater than
         * horizontal travel.
         */
        private val maxVerticalTan = tan(PI / 4).toFloat()

        fun onTouchEvent(event: MotionEvent): Boolean {
            val webView = webViewRef.get()
            val screenW = webView?.width ?: 0
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    // 记录触摸点是否在左侧边缘区域
                    tracking = startX <= edgeWidthPx
                    dragging = false
                    dragStartedNotified = false
                    lastMoveDelta = 0f
                    bridge.reset()
                    // 在左侧边缘区域禁止父布局拦截 touch 事件
                    if (tracking) webView?.parent?.requestDisallowInterceptTouchEvent(true)
                    // Returning false for touches outside the strip leaves them to the WebView's
                    // normal handling.
                    return tracking
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!tracking) return false
                    val deltaX = event.x - startX
                    val absY = abs(event.y - startY)

                    // 条件：向右且不是垂直主导滑动
                    if (deltaX <= 0 || absY > deltaX * maxVerticalTan) {
                        // 不是向右拖动，放弃本次手势
                        if (dragging) {
                            emitCancel()  // 只有已经开始拖动的才需要通知 JS
                            // 放弃后不再跟踪，后续 MOVE / UP 不会再上报
                            resetGesture()
                        }
                        // Before the drag has started, a backward or steep move keeps tracking
                        // alive, so a later rightward move can still begin the drag.
                        return true
                    }

                    // 超过最小滑动距离 → 确认为返回手势并上报位移
                    if (deltaX > MIN_SWIPE_DELTA_PX) {
                        if (!dragging) {
                            dragging = true
                        }
                        // beginTracking is sent once per gesture, before the first onGesture move
                        // call.
                        if (!dragStartedNotified) {
                            dragStartedNotified = true
                            notifyJsBeginTracking()
                        }

                        lastMoveDelta = deltaX
                        val cssDelta = toCssPx(deltaX)
                        bridge.update(true, "move", cssDelta, false)
                        notifyJsGesture("move", cssDelta, false)
                    }
                    return true
                }

                MotionEvent.ACTION_UP -> {
                    if (!tracking) return false

                    val deltaX = event.x - startX
                    val cssDelta = toCssPx(deltaX)

                    if (dragging) {
                        // 把最后位移量和判定结果交给 JS
                        val success = deltaX > 0 && deltaX > screenW * SWIPE_THRESHOLD_RATIO
                        bridge.update(false, if (success) "end" else "cancel", cssDelta, success)
                        notifyJsFinishTracking(if (success) "end" else "cancel", cssDelta, success)
                    } else {
                        // 手指没移动到最小滑动距离就松开
                        notifyJsFinishTracking("cancel", 0f, false)
                    }

                    resetGesture()
                    return true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A tracked gesture cancelled by the system sends finishTracking with the last
                    // reported delta if it was dragging, otherwise with zero.
                    if (tracking || dragging) {
                        if (dragging) {
                            emitCancel()
                        } else {
                            notifyJsFinishTracking("cancel", 0f, false)
                        }
                    }
                    resetGesture()
                    return tracking || dragging
                }
            }
            // Reached for other pointer actions, such as a secondary pointer, which are consumed
            // only while a drag is in progress.
            return dragging
        }

        private fun resetGesture() {
            tracking = false
            dragging = false
            dragStartedNotified = false
            lastMoveDelta = 0f
        }

        /** 将物理像素转换为CSS像素（除以DPR） */
        private fun toCssPx(physicalPx: Float): Float = physicalPx / density

        /**
         * Uses the last reported delta rather than the current pointer position, so the cancel
         * matches what the page last saw.
         */
        private fun emitCancel() {
            val cssDelta = toCssPx(lastMoveDelta)
            bridge.update(false, "cancel", cssDelta, false)
            notifyJsFinishTracking("cancel", cssDelta, false)
        }

        private fun notifyJsBeginTracking() {
            // The && guard and the try/catch make the call do nothing when the page has not
            // defined the bridge object.
            webViewRef.get()?.evaluateJavascript("try{window.__nativeSwipeBackBridge&&window.__nativeSwipeBackBridge.beginTracking();}catch(e){}", null)
        }

        private fun notifyJsGesture(phase: String, delta: Float, success: Boolean) {
            webViewRef.get()?.evaluateJavascript("try{window.__nativeSwipeBackBridge&&window.__nativeSwipeBackBridge.onGesture('$phase',$delta,$success);}catch(e){}", null)
        }

        private fun notifyJsFinishTracking(phase: String, delta: Float, success: Boolean) {
            webViewRef.get()?.evaluateJavascript("try{window.__nativeSwipeBackBridge&&window.__nativeSwipeBackBridge.finishTracking('$phase',$delta,$success);}catch(e){}", null)
        }
    }

    fun install(webView: WebView) {
        // 同一个 WebView 只安装一次
        if (holders.containsKey(webView)) return
        val holder = Holder(webView)
        holders[webView] = holder

        // The page polls getGestureState through this name; the pushed calls go to
        // window.__nativeSwipeBackBridge instead.
        webView.addJavascriptInterface(holder.bridge, "NativeSwipeBackBridge")

        webView.isLongClickable = false
        // Consuming long clicks keeps a held edge press from starting the WebView's long-press
        // handling.
        webView.setOnLongClickListener { true }

        webView.setOnTouchListener { _, event ->
            if (holder.onTouchEvent(event)) {
                // Asking the parent not to intercept on every consumed event keeps scrolling
                // containers from taking over partway through a gesture.
                webView.parent?.requestDisallowInterceptTouchEvent(true)
                true
            } else {
                false
            }
        }
    }
}
