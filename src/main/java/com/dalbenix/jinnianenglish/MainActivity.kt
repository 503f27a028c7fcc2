/*
 * Hosts the app's single-page web interface in a WebView that is built and loaded underneath a
 * full-screen splash overlay, then reveals it in one step. onCreate shows the splash and arms a 12
 * s timeout, and on the next frame creates the WebView with its JavaScript bridges and inserts it
 * invisibly below the overlay. A switch, from onPageFinished, an outside call or the timeout,
 * prepares the page and starts fullscreen monitoring. The overlay is then removed in a single
 * pre-draw pass once the first main-tab frame is reported, or after a 1.2 s fallback. Back presses
 * go first to a page-side handler and are queued one at a time; lifecycle callbacks are forwarded
 * to ActivityLifecycleHandler.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dalbenix.jinnianenglish.externalbrowser.ExternalBrowserBridge
import com.dalbenix.jinnianenglish.wechat.WeChatLoginBridge
import com.dalbenix.jinnianenglish.wechat.WeChatLoginJsNotifier
import com.dalbenix.jinnianenglish.wechat.WeChatLoginManager
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import com.dalbenix.jinnianenglish.wechatpay.WeChatPayBridge
import com.dalbenix.jinnianenglish.wechatpay.WeChatPayJsNotifier
import com.dalbenix.jinnianenglish.wxapi.WXEntryActivity
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Exposed as a static property for Java callers; it becomes true once the splash content
         * view is set in onCreate, and nothing in this class sets it back to false.
         */
        @JvmStatic
        var isReady: Boolean = false
    }

    private var webView: WebView? = null
    /**
     * True on a fresh start or a failed restore. It selects the coldBoot=1 query on the SPA URL
     * and the value of __SPA_COLD_BOOT__, and it is cleared after the first switch away from the
     * splash.
     */
    private var isAppStarting = true

    private lateinit var splashLayout: LinearLayout

    /**
     * The clickable splash view that sits on top of the WebView. It is set to null once it has
     * been removed, which makes later dismiss attempts return early.
     */
    private var splashOverlay: View? = null

    /**
     * Set when the switch begins, and also by a forced removal. The timeout,
     * tryDismissSplashOverlay and onResume read it to tell whether the main page has taken over.
     */
    private var hasSwitchedFromSplash = false

    /**
     * Number of back presses that arrived while a page-side back evaluation was still pending;
     * they are replayed one per finished evaluation.
     */
    private val pendingBackPressCount = AtomicInteger(0)
    /**
     * True from the moment the back script is sent until its result is handled on the main thread,
     * so two back evaluations never overlap.
     */
    private var isBackEvaluating = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counts retries already made for the current press (0 or 1). It is reset to 0 when a press is
     * consumed or the app is minimized.
     */
    private var nativeBackSubRetryLeft = 0

    /**
     * Millisecond timestamps under the keys onCreateStart, splashShown, webViewInitStart,
     * webViewAdded, webViewInitEnd and switchTime. The non-null reads of splashShown are sound
     * because onCreate sets it before any switch can run.
     */
    private val startupTiming = HashMap<String, Long>()
    private var savedState: Bundle? = null

    private val mainActivityStart = System.currentTimeMillis()

    private var isFullScreenMonitoringEnabled = false

    private val fullScreenHandler = Handler(Looper.getMainLooper())

    /**
     * Reapplies the fullscreen flags every 500 ms while monitoring is on. It stops reposting
     * itself once monitoring is turned off or the activity is finishing or destroyed.
     */
    private val fullScreenCheckRunnable = object : Runnable {
        override fun run() {
            if (isFullScreenMonitoringEnabled && !isFinishing && !isDestroyed) {
                applyFullScreenFlags()
                fullScreenHandler.postDelayed(this, 500)
            }
        }
    }

    private var appStateManager: AppStateManager? = null

    private lateinit var webViewLifecycleManager: WebViewLifecycleManager

    /**
     * Built with the activity at construction, but usable only after init() in onCreate hands it
     * the state and WebView lifecycle managers.
     */
    private val activityLifecycleHandler = ActivityLifecycleHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set on the decor view before super.onCreate, so the window shows the splash image before
        // any content view exists.
        window.decorView.setBackgroundResource(R.drawable.splash_image)

        super.onCreate(savedInstanceState)

        // Same flag set as applyFullScreenFlags, applied this early so the first splash frame is
        // already drawn edge to edge with the bars hidden.
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        startupTiming["onCreateStart"] = System.currentTimeMillis()

        // The order matters: webViewLifecycleManager is lateinit and both managers must exist
        // before the lifecycle handler is initialised, because every later lifecycle callback
        // forwards to it.
        appStateManager = AppStateManager.getInstance(this)
        webViewLifecycleManager = WebViewLifecycleManager(this)
        activityLifecycleHandler.init(appStateManager!!, webViewLifecycleManager)

        println("🚀 [APP-LAUNCH] 应用启动开始")
        println("📱 [APP-LAUNCH] 设备信息: ${android.os.Build.MODEL}")
        println("📱 [APP-LAUNCH] Android版本: ${android.os.Build.VERSION.RELEASE}")

        savedState = savedInstanceState

        // A state restore is attempted only when a bundle exists and the state manager agrees. A
        // successful restore skips the cold-boot flag. Stored state is wiped only when there is no
        // bundle at all, so a recreated activity whose restore is declined keeps it.
        val shouldRestoreState = appStateManager!!.checkShouldRestoreState()
        if (savedInstanceState != null && shouldRestoreState) {
            val restored = appStateManager!!.restoreInstanceState(savedInstanceState)
            if (restored) {
                println("✅ [MainActivity] 从savedInstanceState恢复状态成功")
                isAppStarting = false
            } else {
                println("⚠️ [MainActivity] 从savedInstanceState恢复状态失败")
                isAppStarting = true
            }
        } else {
            println("ℹ️ [MainActivity] 不需要恢复状态（全新启动或用户手动关闭后台）")
            isAppStarting = true
            if (savedInstanceState == null) {
                appStateManager!!.clearAllState()
            }
        }

        // The splash container later receives the WebView at index 0, beneath the overlay. The
        // container, the overlay and the WebView all carry the splash image, so the screen looks
        // the same whichever of them is drawing.
        splashLayout = LinearLayout(this)
        splashLayout.orientation = LinearLayout.VERTICAL
        splashLayout.setBackgroundResource(R.drawable.splash_image)

        splashLayout.layoutParams =
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )

        val imageLayoutParams =
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        val splashImageView =
                View(this).apply {
                    layoutParams = imageLayoutParams
                    setBackgroundResource(R.drawable.splash_image)
                    // Being clickable, the overlay consumes touches so they do not fall through to
                    // the layout beneath it.
                    isClickable = true
                }

        splashLayout.addView(splashImageView)
        splashOverlay = splashImageView

        setContentView(splashLayout)

        isReady = true

        startupTiming["splashShown"] = System.currentTimeMillis()
        println(
                "⏱️ [PERF] 启动画面首帧耗时: ${startupTiming["splashShown"]!! - startupTiming["onCreateStart"]!!}ms"
        )

        println("🔍 [MainActivity] 启动画面已显示，下一帧开始 WebView 预加载")

        // The back handler and the 12 s timeout are set up before the WebView exists. WebView
        // construction is posted to the layout's queue so it does not delay the splash's first
        // frame.
        registerSystemBackHandler()

        scheduleSwitchTimeout()

        splashLayout.post { startWebViewInit() }

        // A cold launch can itself carry a WeChat callback URI, so the launch intent goes through
        // the same check as onNewIntent.
        handleWeChatCallbackIntent(intent)

        // Cached home-screen data is loaded off the main thread and stored in the shared
        // AppStateManager under "homeScreenData".
        Thread {
                    println("⚡ [Main] 后台加载缓存数据")
                    DataCacheManager.getInstance(this).loadHomeScreenData { homeScreenData ->
                        println("✅ [Main] 缓存数据加载完成: $homeScreenData")
                        AppStateManager.getInstance(this).setCachedData("homeScreenData", homeScreenData)
                    }
                }
                .start()
    }

    private var switchTimeoutRunnable: Runnable? = null
    private var splashFadeFallbackRunnable: Runnable? = null
    /**
     * Becomes true exactly once, when overlay removal actually commits. Every dismiss path checks
     * it so that removal runs only one time.
     */
    private var splashFadeStarted = false
    private var isWebViewReady = false
    /**
     * One-shot guard for triggerSwitchIfNeeded only; the timeout and the minimum-splash repost
     * call switchFromSplashToWebViewIfNeeded directly.
     */
    private var switchTriggered = false
    /**
     * Set by the page's first-frame signal, the fallback timer or a forced removal;
     * tryDismissSplashOverlay refuses to remove the overlay until it is true.
     */
    private var mainTabFramePainted = false

    private val splashFadeFallbackHandler = Handler(Looper.getMainLooper())

    /**
     * Upper bound from onCreate for leaving the splash, even if no page signal ever arrives.
     */
    private val SWITCH_TIMEOUT_MS = 12000L
    /**
     * Minimum splash time measured from splashShown; earlier switch requests are deferred by the
     * remainder.
     */
    private val MIN_SPLASH_DISPLAY_MS = 300L

    private val switchTimeoutHandler = Handler(Looper.getMainLooper())

    private fun registerSystemBackHandler() {
        // The callback is registered as always enabled, so the dispatcher never falls back to
        // finishing the activity; each press goes through handleSystemBackPress.
        this.onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        handleSystemBackPress()
                    }
                }
        )
    }

    private fun handleSystemBackPress() {
        println("🔙 [MainActivity] 物理返回键按下")

        // Presses that come in during an evaluation are counted instead of evaluated at the same
        // time. For example, three quick presses give one evaluation plus a count of 2, which are
        // drained one per round trip.
        if (isBackEvaluating) {
            val queueIndex = pendingBackPressCount.incrementAndGet()
            println("⚠️ [MainActivity] 上次返回 JS 未结束，本次排队序号=$queueIndex")
            return
        }

        executeBackPressOnWebView()
    }

    private fun executeBackPressOnWebView() {
        val wv = webView
        // With no WebView (still being built, or rebuilt after a renderer loss) there is no page
        // to ask, so the app minimizes at once and the queue keeps draining.
        if (wv == null) {
            minimizeAppToBackground()
            scheduleDrainPendingBackPress()
            return
        }

        isBackEvaluating = true
        val latch = CountDownLatch(1)
        var consumedResult: String? = null

        // The page handler decides whether it consumed the back press. Any missing function,
        // exception or falsy result yields '0', so only an explicit truthy return counts as
        // consumed.
        wv.evaluateJavascript(
                "(function(){try{if(typeof window.__nativeTriggerUiBack==='function'){return window.__nativeTriggerUiBack()?'1':'0';}}catch(e){}return '0';})()"
        ) { result ->
            consumedResult = result
            latch.countDown()
        }

        // The wait runs on a separate thread because evaluateJavascript delivers its callback on
        // the main thread; blocking there would stall until the timeout. After 1200 ms with no
        // answer, consumedResult stays null and the press is treated as unconsumed.
        Thread {
                    val completed = latch.await(1200L, java.util.concurrent.TimeUnit.MILLISECONDS)
                    if (!completed) {
                        println(
                                "⚠️ [MainActivity] 等待 __nativeTriggerUiBack 超时(1200ms)"
                        )
                    }
                    mainHandler.post {
                        isBackEvaluating = false
                        // evaluateJavascript hands back results JSON-encoded, so the string '1'
                        // arrives as "\"1\""; the bare form is accepted as well.
                        val consumed = consumedResult == "\"1\"" || consumedResult == "1"
                        if (consumed) {
                            println("🔙 [MainActivity] 物理返回已由 __nativeTriggerUiBack 消费")
                            nativeBackSubRetryLeft = 0
                            scheduleDrainPendingBackPress()
                            return@post
                        }
                        // Not consumed: before minimizing, the code checks whether a sub-page
                        // iframe is still on screen.
                        handleBackNotConsumedByJs(wv)
                    }
                }
                .start()
    }

    /**
     * Probes the sub-page iframe, found through findSubPageIframe or by the id subPageIframe. It
     * counts as visible only if it is attached, not display:none, not hidden, not at opacity 0,
     * and wider and taller than 2 px.
     */
    private fun handleBackNotConsumedByJs(wv: WebView) {
        val probeLatch = CountDownLatch(1)
        var iframeVisible = false
        wv.evaluateJavascript(
                "(function(){try{var f=typeof findSubPageIframe==='function'?findSubPageIframe():document.getElementById('subPageIframe');if(!f||!f.parentNode)return'0';var s=window.getComputedStyle(f);if(s.display==='none'||s.visibility==='hidden'||Number(s.opacity)===0)return'0';var r=f.getBoundingClientRect();return(r.width>2&&r.height>2)?'1':'0';}catch(e){return'0';}})()"
        ) { probe ->
            iframeVisible = probe == "\"1\"" || probe == "1"
            probeLatch.countDown()
        }

        Thread {
                    // The await result is ignored; if the probe has not answered within 400 ms,
                    // iframeVisible is still false and the app minimizes.
                    probeLatch.await(400L, java.util.concurrent.TimeUnit.MILLISECONDS)
                    mainHandler.post {
                        // At most one retry per press. If the iframe is still visible after the
                        // retry, the counter is already 1, so the second pass falls through to
                        // minimize.
                        if (iframeVisible && nativeBackSubRetryLeft < 1) {
                            nativeBackSubRetryLeft++
                            println(
                                    "🔙 [MainActivity] JS 未消费但子页仍可见，重试一次 __nativeTriggerUiBack"
                            )
                            // 重试作为一次排队返回：先入队再出队，不多出一次返回，也不吞掉已排队的返回
                            pendingBackPressCount.incrementAndGet()
                            // Tracing pending=k: the increment makes it k+1, and the drain takes
                            // it back to k while posting a run. The direct call below starts the
                            // retry and sets isBackEvaluating, so the posted run then skips, and
                            // exactly one extra evaluation occurs.
                            scheduleDrainPendingBackPress()
                            if (!isBackEvaluating) {
                                executeBackPressOnWebView()
                            }
                            return@post
                        }
                        // Reset so the next independent back press may retry again.
                        nativeBackSubRetryLeft = 0
                        println("🔙 [MainActivity] JS 未消费且无可见子页，最小化到后台")
                        minimizeAppToBackground()
                        scheduleDrainPendingBackPress()
                    }
                }
                .start()
    }

    /**
     * Takes one queued press per call and decrements the count at once. The posted run does
     * nothing if an evaluation has started in the meantime. Every finished evaluation path calls
     * this again, which is what walks the queue down.
     */
    private fun scheduleDrainPendingBackPress() {
        if (pendingBackPressCount.get() <= 0) return
        val remaining = pendingBackPressCount.decrementAndGet()
        println("🔙 [MainActivity] 处理排队返回键，剩余=$remaining")
        mainHandler.post {
            if (!isBackEvaluating) {
                executeBackPressOnWebView()
            }
        }
    }

    /**
     * Lets the page react before the task leaves the foreground. Each of the three hooks is called
     * only if the page defines it.
     */
    private fun minimizeAppToBackground() {
        println("🔙 [MainActivity] 壳层根无可退层级，最小化到后台")

        webView?.let { wv ->
            val jsCode = """
                if (typeof window.notifyAppMinimize === 'function') {
                    window.notifyAppMinimize();
                }
                if (typeof window.AppStateBridge === 'object' && typeof window.AppStateBridge.onBackground === 'function') {
                    window.AppStateBridge.onBackground();
                }
                if (typeof window.notifyAppBackground === 'function') {
                    window.notifyAppBackground();
                }
            """.trimIndent()

            wv.evaluateJavascript(jsCode) { result ->
                println("📱 [MainActivity] 通知JS进入后台: $result")
            }
        }

        // The 300 ms delay gives the posted script time to run before moveTaskToBack(true) sends
        // the whole task to the background instead of finishing the activity.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                moveTaskToBack(true)
                println("⚡ [MainActivity] 已最小化到后台")
            }
        }, 300)
    }

    /**
     * Guarded so it builds at most one WebView at a time. The timeout and the renderer-recovery
     * path call it again after webView is null or was never set.
     */
    private fun startWebViewInit() {
        if (webView != null) return

        startupTiming["webViewInitStart"] = System.currentTimeMillis()

        // A null result means setup failed; nothing is attached, and the 12 s timeout can retry.
        initializeWebViewInBackground { preloadedWebView ->
            preloadedWebView?.let { wv ->
                attachWebViewToSplash(wv)
            }
        }
    }

    /**
     * Index 0 puts the WebView under the overlay. INVISIBLE lets it lay out and load while drawing
     * nothing until the overlay is dismissed.
     */
    private fun attachWebViewToSplash(preloadedWebView: WebView) {
        webView = preloadedWebView
        val layoutParams =
                LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        .apply {
                            gravity = android.view.Gravity.CENTER
                        }
        webView!!.layoutParams = layoutParams
        webView!!.fitsSystemWindows = false
        webView!!.clipToPadding = false

        preloadedWebView.visibility = View.INVISIBLE

        splashLayout.addView(preloadedWebView, 0)

        startupTiming["webViewAdded"] = System.currentTimeMillis()
        // If webViewInitStart is missing, the elapsed time falls back to 0 ms instead of failing.
        val loadStart = startupTiming["webViewInitStart"] ?: startupTiming["webViewAdded"]!!
        println("⏱️ [PERF] WebView已添加到布局底层: ${startupTiming["webViewAdded"]!! - loadStart}ms")
    }

    /**
     * Fires once after 12 s. It switches if a WebView exists, rebuilds and forces removal if none
     * exists, or forces removal if the switch happened but the overlay never left. Calling it
     * again cancels the earlier run.
     */
    private fun scheduleSwitchTimeout() {
        switchTimeoutRunnable?.let { switchTimeoutHandler.removeCallbacks(it) }
        switchTimeoutRunnable = Runnable {
            if (!hasSwitchedFromSplash && webView != null) {
                println("⚠️ [APP] 主 Tab 首屏等待超时(${SWITCH_TIMEOUT_MS}ms)，兜底切换到主页面")
                switchFromSplashToWebViewIfNeeded()
            } else if (!hasSwitchedFromSplash && webView == null) {
                println("⚠️ [APP] ${SWITCH_TIMEOUT_MS}ms 超时且 WebView 未就绪，重试初始化并强制移除启动图")
                // Init runs synchronously here on the main thread, so webView is already attached
                // before the forced removal below unless that init threw.
                startWebViewInit()
                forceRemoveSplashOverlay("timeout-no-webview")
            } else if (hasSwitchedFromSplash && !splashFadeStarted) {
                println("⚠️ [APP] 已切换但启动图仍在，强制移除")
                forceRemoveSplashOverlay("timeout-overlay-stuck")
            }
        }
        switchTimeoutHandler.postDelayed(switchTimeoutRunnable!!, SWITCH_TIMEOUT_MS)
    }

    /**
     * Marks the switch and the first frame as done and cancels the fallback. With a WebView it
     * reveals it through the atomic path; without one it strips the overlay and backgrounds
     * directly, leaving the decor view's splash background from onCreate behind.
     */
    private fun forceRemoveSplashOverlay(reason: String) {
        if (splashFadeStarted) return
        println("⚠️ [MainActivity] 强制移除启动图 ($reason)")
        hasSwitchedFromSplash = true
        mainTabFramePainted = true
        splashFadeFallbackRunnable?.let { splashFadeFallbackHandler.removeCallbacks(it) }
        val wv = webView
        if (wv != null) {
            wv.visibility = View.VISIBLE
            wv.alpha = 1f
            atomicDismissSplashOverlay()
        } else {
            // Setting this here makes every later dismiss attempt return immediately.
            splashFadeStarted = true
            splashOverlay?.let { overlay ->
                try {
                    if (overlay.parent != null) {
                        splashLayout.removeView(overlay)
                    }
                } catch (_: Exception) {
                    overlay.visibility = View.GONE
                }
            }
            splashOverlay = null
            splashLayout.setBackgroundResource(0)
            splashLayout.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Despite running the build synchronously, it always builds on the main thread: it calls setup
     * directly when already there and posts it otherwise, because WebViews must be created on the
     * UI thread.
     */
    private fun initializeWebViewInBackground(onWebViewReady: (WebView?) -> Unit) {
        val setupWebView = {
            try {
                val webView =
                        AppWebView(this).apply {
                            WebViewConfigHelper.configureStandardWebView(this, this@MainActivity)
                            setBackgroundResource(R.drawable.splash_image)
                        }

                webView.settings.apply {
                    cacheMode = WebSettings.LOAD_DEFAULT
                    setRenderPriority(WebSettings.RenderPriority.HIGH)
                    setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
                    blockNetworkImage = false
                    allowFileAccessFromFileURLs = true
                    allowUniversalAccessFromFileURLs = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }

                webView.setLayerType(
                        android.view.View.LAYER_TYPE_HARDWARE,
                        null
                )

                // Each name becomes a global object in page scripts, such as window.Android. They
                // are registered before loadUrl because interfaces take effect from the next page
                // load.
                webView.addJavascriptInterface(AppStoreBridge(this@MainActivity), "AppStoreBridge")

                webView.addJavascriptInterface(AndroidLogger(this@MainActivity), "AndroidLogger")

                webView.addJavascriptInterface(AndroidInterface(this@MainActivity), "Android")

                webView.addJavascriptInterface(
                        PronunciationCacheBridge(this@MainActivity),
                        "PronunciationCacheBridge"
                )

                webView.addJavascriptInterface(
                        TtsAssetBridge(this@MainActivity),
                        "TtsAssetBridge"
                )

                webView.addJavascriptInterface(
                        WeChatLoginBridge(
                                this@MainActivity,
                                webView
                        ),
                        "WeChatLoginBridge"
                )

                webView.addJavascriptInterface(
                        WeChatPayBridge(this@MainActivity, webView),
                        "WeChatPayBridge"
                )

                webView.addJavascriptInterface(
                        ExternalBrowserBridge(this@MainActivity),
                        "ExternalBrowserBridge"
                )

                SwipeBackController.install(webView)

                // onActivityResult relies on this client being an AvatarFileChooserBridge to route
                // file-chooser results back.
                webView.webChromeClient = AvatarFileChooserBridge(this@MainActivity)

                val notificationAttachmentBridge =
                        NotificationAttachmentBridge(this@MainActivity, webView)
                notificationAttachmentBridge.register()
                notificationAttachmentBridge.injectJavascriptBridge()

                StudyReminderBridge(this@MainActivity, webView).register()

                val pdfExportBridge = WordDetailPdfExportBridge(this@MainActivity, webView)
                pdfExportBridge.register()
                pdfExportBridge.injectJavascriptBridge()

                // Both managers get the WebView before any page loads, so their state handling
                // covers the first load as well.
                webViewLifecycleManager.init(webView, appStateManager!!)
                appStateManager!!.setWebView(webView)

                // The client keeps this specific AppWebView so that a renderer loss in any other
                // WebView is left to the system.
                webView.webViewClient = AppWebViewClient(webView)

                startupTiming["webViewInitEnd"] = System.currentTimeMillis()
                println(
                        "⏱️ [PERF] WebView初始化完成，耗时: ${startupTiming["webViewInitEnd"]!! - startupTiming["webViewInitStart"]!!}ms"
                )

                // 外壳 spa-app/spa-app.html；冷启动时通过 query coldBoot=1 告知前端
                val spaUrl =
                    if (isAppStarting)
                        "file:///android_asset/spa-app/spa-app.html?coldBoot=1"
                    else
                        "file:///android_asset/spa-app/spa-app.html"
                // loadUrl returns before the page loads; the switch is driven later by
                // onPageFinished, outside callers or the timeout.
                webView.loadUrl(spaUrl)

                onWebViewReady(webView)
            } catch (e: Exception) {
                println("❌ [WebView] WebView初始化失败: ${e.message}")
                e.printStackTrace()
                // Failures are reported as null, so the caller attaches nothing and the activity
                // stays on the splash.
                onWebViewReady(null)
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            setupWebView()
        } else {
            Handler(Looper.getMainLooper()).post { setupWebView() }
        }
    }

    /**
     * One-shot entry for the switch. A second call is a no-op even if the first was deferred,
     * because the deferral reposts switchFromSplashToWebViewIfNeeded directly.
     */
    fun triggerSwitchIfNeeded() {
        if (switchTriggered) return
        switchTriggered = true
        switchFromSplashToWebViewIfNeeded()
    }

    /**
     * Needs a WebView and enforces the minimum splash time. Example: a call 120 ms after
     * splashShown is reposted 180 ms later and then proceeds.
     */
    fun switchFromSplashToWebViewIfNeeded() {
        if (!hasSwitchedFromSplash && webView != null) {
            val elapsed = System.currentTimeMillis() - startupTiming["splashShown"]!!
            if (elapsed < MIN_SPLASH_DISPLAY_MS) {
                Handler(Looper.getMainLooper()).postDelayed({
                    switchFromSplashToWebViewIfNeeded()
                }, MIN_SPLASH_DISPLAY_MS - elapsed)
                return
            }

            try {
                val loadedWebView = webView!!
                val splashImageView = splashOverlay

                // Set before the remaining work so the timeout and repeat calls see the switch;
                // the catch block clears it again so a later call can retry.
                hasSwitchedFromSplash = true

                applyFullScreenFlags()
                startFullScreenMonitoring()

                setupWindowInsetsListener()

                startupTiming["switchTime"] = System.currentTimeMillis()
                println("✅ [APP] 收到首屏就绪，准备从启动图过渡到主页")
                println(
                        "⏱️ [PERF] 切换耗时: ${startupTiming["switchTime"]!! - (startupTiming["onCreateStart"]!!)}ms"
                )

                // Reads isAppStarting before it is cleared on the next line, so the page learns
                // whether this was a cold boot.
                prepWebViewUnderSplash(loadedWebView, coldBoot = isAppStarting)
                isAppStarting = false
                scheduleSplashFadeFallback()

                // With the overlay still present, removal waits for onMainTabFramePainted or the
                // 1.2 s fallback instead of happening here.
                if (splashImageView != null) {
                    println(
                        "⏳ [MainActivity] WebView 已在启动图下预合成，等待主 Tab 首帧 + SPA 壳就绪后一次性移除启动图（禁止半透明淡出透出黑缓冲）"
                    )
                    return
                }
            } catch (e: Exception) {
                hasSwitchedFromSplash = false
                println("❌ [APP] 切换到主页面失败: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    // 在启动图下预备 WebView（alpha=1 但 INVISIBLE），并告知前端冷启动状态与壳已就绪。
    private fun prepWebViewUnderSplash(wv: WebView, coldBoot: Boolean) {
        // Full alpha means that when visibility later flips to VISIBLE, the page appears in one
        // frame with no fade showing the buffer beneath.
        wv.alpha = 1f
        wv.visibility = View.INVISIBLE
        val setupScript = """
            (function(){
              try {
                window.__SPA_COLD_BOOT__ = ${if (coldBoot) "true" else "false"};
                document.documentElement.classList.add('spa-shell-ready');
              } catch(e) {}
            })();
        """.trimIndent()
        wv.evaluateJavascript(setupScript, null)
    }

    /**
     * Replaces any earlier fallback. After 1200 ms without a first-frame signal, it marks the
     * frame as painted and removes the overlay anyway.
     */
    private fun scheduleSplashFadeFallback() {
        splashFadeFallbackRunnable?.let { splashFadeFallbackHandler.removeCallbacks(it) }
        splashFadeFallbackRunnable = Runnable {
            println("⚠️ [MainActivity] 首帧绘制信号超时，兜底移除启动图")
            mainTabFramePainted = true
            atomicDismissSplashOverlay()
        }
        splashFadeFallbackHandler.postDelayed(splashFadeFallbackRunnable!!, 1200L)
    }

    /**
     * If this arrives before the switch, tryDismissSplashOverlay returns early but the flag is
     * kept. Because the switch does not call tryDismissSplashOverlay itself, that case is settled
     * by the 1.2 s fallback.
     */
    fun onMainTabFramePainted() {
        mainTabFramePainted = true
        tryDismissSplashOverlay()
    }

    // 已切换且主 Tab 首帧已绘制时，才一次性移除启动图。
    private fun tryDismissSplashOverlay() {
        if (!hasSwitchedFromSplash || splashFadeStarted) return
        if (!mainTabFramePainted) return
        val wv = webView ?: return
        // Posted through the WebView so the dismissal runs on the UI thread after the current
        // message.
        wv.post { atomicDismissSplashOverlay() }
    }

    // 让 WebView 可见，并在其下一帧绘制前一次性移除启动图遮罩。
    private fun atomicDismissSplashOverlay() {
        // Making the WebView visible and removing the overlay in the same pre-draw pass means no
        // frame shows neither of them. Clearing every splash background afterwards leaves only
        // page content.
        if (splashFadeStarted) return
        val overlay = splashOverlay ?: return
        val wv = webView ?: return
        splashFadeFallbackRunnable?.let { splashFadeFallbackHandler.removeCallbacks(it) }
        wv.visibility = View.VISIBLE

        class SplashPreDrawListener(
                private val observer: ViewTreeObserver,
                private val overlay: View,
                private val wv: WebView
        ) : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // One-shot: the listener removes itself so it does not run on every later frame.
                if (observer.isAlive) observer.removeOnPreDrawListener(this)
                // Two dismiss requests can each register a listener; only the first to reach
                // pre-draw performs the removal.
                if (splashFadeStarted) return true
                splashFadeStarted = true
                overlay.clearAnimation()
                try {
                    if (overlay.parent != null) splashLayout.removeView(overlay)
                } catch (_: Exception) {
                    overlay.visibility = View.GONE
                }
                splashOverlay = null
                splashLayout.setBackgroundResource(0)
                splashLayout.setBackgroundColor(Color.TRANSPARENT)
                wv.background = null
                wv.setBackgroundColor(Color.TRANSPARENT)
                // 通知 SPA 前端启动图已移除。
                wv.evaluateJavascript("window.__NATIVE_SPLASH_DISMISSED__=true;", null)
                println("✅ [MainActivity] 启动图移除：WebView 首帧已合成，直接显示主页")
                // Returning true lets the current frame draw, now without the overlay.
                return true
            }
        }

        val viewTreeObserver = wv.viewTreeObserver
        val listener = SplashPreDrawListener(viewTreeObserver, overlay, wv)
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(listener)
        } else {
            // A dead observer cannot take listeners, so the whole dismissal is retried on the next
            // UI message.
            wv.post { atomicDismissSplashOverlay() }
        }
        // Forces a draw so the pre-draw callback fires even if nothing else on screen changes.
        wv.invalidate()
    }

    /**
     * Same effect as onMainTabFramePainted; requiredFrames does not change the result.
     */
    fun fadeSplashOverlayIfNeeded(requiredFrames: Int = 1) {
        if (!mainTabFramePainted) mainTabFramePainted = true
        tryDismissSplashOverlay()
    }

    /**
     * Called on focus, resume, restart, insets changes and every 500 ms while monitoring, so the
     * bars are hidden again whenever the system brings them back.
     */
    private fun applyFullScreenFlags() {
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        webView?.apply {
            fitsSystemWindows = false
            clipToPadding = false
        }
    }

    /**
     * Idempotent: a second start while monitoring is on does not queue a second repeating
     * runnable.
     */
    private fun startFullScreenMonitoring() {
        if (isFullScreenMonitoringEnabled) {
            return
        }

        isFullScreenMonitoringEnabled = true
        fullScreenHandler.post(fullScreenCheckRunnable)
        println("✅ [MainActivity] 启动全屏状态监控")
    }

    private fun stopFullScreenMonitoring() {
        isFullScreenMonitoringEnabled = false
        fullScreenHandler.removeCallbacks(fullScreenCheckRunnable)
        println("⏹️ [MainActivity] 停止全屏状态监控")
    }

    /**
     * On API 30 and above, the insets controller hides the system bars and lets a swipe show them
     * only briefly. On every version, any insets change while monitoring reapplies the flags and
     * passes the insets through unchanged.
     */
    private fun setupWindowInsetsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)

            window.getInsetsController()?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            if (isFullScreenMonitoringEnabled) {
                applyFullScreenFlags()
            }
            insets
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        activityLifecycleHandler.onNewIntent(intent)
        handleWeChatCallbackIntent(intent)
    }

    /**
     * Handles only URIs whose scheme starts with "wx". The SDK instance is obtained for that
     * scheme and reports results to WeChatLoginManager; unhandled intents go to WXEntryActivity,
     * with CLEAR_TOP and SINGLE_TOP reusing any existing instance.
     */
    private fun handleWeChatCallbackIntent(intent: Intent?) {
        val scheme = intent?.data?.scheme?.trim().orEmpty()
        if (!scheme.startsWith("wx")) return
        println("📲 [MainActivity] 收到微信 scheme 回调: ${intent?.data}")
        val api = WeChatSdkHolder.getOrCreate(this, scheme)
        val handled = api.handleIntent(intent, WeChatLoginManager)
        println("📲 [MainActivity] handleIntent handled=$handled")
        if (!handled) {
            val forward = Intent(this, WXEntryActivity::class.java).apply {
                data = intent?.data
                intent?.extras?.let { putExtras(it) }
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(forward)
        }
    }

    override fun onStart() {
        super.onStart()
        activityLifecycleHandler.onStart()
    }

    override fun onResume() {
        super.onResume()
        activityLifecycleHandler.onResume()

        // Reminders are rescheduled only once privacy consent is recorded.
        if (PrivacyConsentStore.hasConsent(this)) {
            ReminderReceiver.scheduleNextReminderFromSettings(this)
        }

        applyFullScreenFlags()

        WeChatLoginManager.onActivityResumed()

        webView?.let { wv ->
            wv.onResume()
            wv.resumeTimers()

            // The notifiers are pointed at the current WebView on each resume, so results
            // delivered later reach the live page.
            WeChatLoginJsNotifier.webView = wv
            WeChatPayJsNotifier.webView = wv

            // Results that arrived while the app was away are held in page-side buffers. splice(0)
            // empties each buffer before replaying it, so every buffered result is delivered once.
            wv.post {
                val drainAuth = """(function(){try{if(window.WeChatLogin&&window.WeChatLogin.onNativeAuthResult&&window.__wechatAuthBuffer&&window.__wechatAuthBuffer.length){var q=window.__wechatAuthBuffer.splice(0);for(var i=0;i<q.length;i++){window.WeChatLogin.onNativeAuthResult(q[i]);}}}catch(e){console.error('[WeChatLogin] resume drain error',e);}})();"""
                wv.evaluateJavascript(drainAuth, null)

                val drainPay = """(function(){try{if(window.WeChatPay&&window.WeChatPay.onNativePayResult&&window.__wechatPayBuffer&&window.__wechatPayBuffer.length){var q=window.__wechatPayBuffer.splice(0);for(var i=0;i<q.length;i++){window.WeChatPay.onNativePayResult(q[i]);}}}catch(e){console.error('[WeChatPay] resume drain error',e);}})();"""
                wv.evaluateJavascript(drainPay, null)
            }
        }

        // Monitoring resumes only after the switch; onPause stops it each time.
        if (hasSwitchedFromSplash) {
            startFullScreenMonitoring()
        }

        println("🔄 [MainActivity] 恢复全屏状态")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyFullScreenFlags()
            println("🔄 [MainActivity] 窗口获得焦点，设置全屏")
        }
    }

    override fun onRestart() {
        super.onRestart()
        activityLifecycleHandler.onRestart()
        applyFullScreenFlags()
        println("🔄 [MainActivity] 重启后保持全屏状态")
    }

    override fun onPause() {
        super.onPause()
        activityLifecycleHandler.onPause()

        stopFullScreenMonitoring()

        webView?.let { wv ->
            wv.onPause()
            // pauseTimers pauses JavaScript timers for every WebView in the process; onResume
            // undoes it with resumeTimers.
            wv.pauseTimers()
        }
        println("⏸️ [MainActivity] 暂停时停止全屏监控")
    }

    override fun onStop() {
        super.onStop()
        activityLifecycleHandler.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityLifecycleHandler.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        activityLifecycleHandler.onRestoreInstanceState(savedInstanceState)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels up to UI_HIDDEN return silently; higher levels are only logged, and nothing is
        // cleared.
        if (level <= TRIM_MEMORY_UI_HIDDEN) {
            return
        }
        println("🧹 [MainActivity] onTrimMemory level=$level，跳过低风险清理以保护子页交互")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        println("🧹 [MainActivity] onLowMemory，仅通知 JS 清 inbox 缓存（不清 WebView 缓存）")
        try {
            // Only the page's shared inbox fetch cache is cleared, and only if the page defines
            // it; WebView caches are left alone.
            webView?.evaluateJavascript("""
                (function(){
                  try {
                    if (window.__INBOX_FETCH_SHARED__ && window.__INBOX_FETCH_SHARED__.cache) {
                      window.__INBOX_FETCH_SHARED__.cache.clear();
                    }
                  } catch (e) {}
                })();
            """.trimIndent(), null)
        } catch (e: Exception) {
            println("⚠️ [MainActivity] onLowMemory 清理失败: ${e.message}")
        }
    }

    override fun onDestroy() {
        activityLifecycleHandler.onDestroy()
        stopFullScreenMonitoring()

        // Drops every message still queued on the fullscreen handler, including a pending monitor
        // run.
        fullScreenHandler.removeCallbacksAndMessages(null)

        println("🗑️ [MainActivity] 销毁时清理全屏监控")
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the avatar chooser only while it is still the WebView's chrome client.
        val bridge = webView?.webChromeClient as? AvatarFileChooserBridge
        bridge?.handleActivityResult(requestCode, resultCode, data)
    }

    private inner class AppWebViewClient(private val appWebView: AppWebView) : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            println("🔄 [WebView] 开始加载页面: $url")
        }

        /**
         * Returning false for a WebView other than appWebView leaves the default outcome, which
         * ends the app process. For appWebView the dead instance is removed, destroyed and
         * rebuilt, and the method returns true even if recovery throws, so the process stays
         * alive.
         */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            println("⚠️ [WebView] 渲染进程退出 didCrash=${detail?.didCrash() == true}，尝试恢复 SPA 而非闪退")
            if (view != appWebView) {
                return false
            }
            // 渲染进程已退出的 WebView 不能再用：移除并销毁，重建一个新的 WebView 重新加载 SPA
            return try {
                splashLayout.removeView(appWebView)
                appWebView.destroy()
                webView = null
                startWebViewInit()
                // The rebuild runs synchronously on the main thread, so webView is set here unless
                // init failed. Once the splash is gone no dismissal will reveal the new WebView,
                // so it is made visible directly.
                if (splashFadeStarted) webView?.visibility = View.VISIBLE
                true
            } catch (e: Exception) {
                println("❌ [WebView] 渲染进程恢复失败: ${e.message}")
                true
            }
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            if (url != null && url.contains("spa-app.html")) {
                println("👁️ [WebView] SPA 壳首帧已提交可见（不据此移除启动图，等单词页首帧）")
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            isWebViewReady = true
            println("✅ [WebView] WebView页面加载完成: $url")

            val isSpa = url != null && url.contains("spa-app.html")
            val isRegister = url != null && url.contains("register/register.html")

            // The SPA shell's load does not trigger the switch; that comes from the page's own
            // calls or the 12 s timeout.
            if (isSpa) {
                println("⏳ [WebView] SPA 壳已加载，等待单词页首帧绘制后再移除启动图")
                return
            }

            if (isRegister) {
                println("⏳ [WebView] 登录页已加载，移除启动图")
                triggerSwitchIfNeeded()
                return
            }

            // Any other finished page, such as a non-SPA URL, also ends the splash through the
            // one-shot trigger.
            triggerSwitchIfNeeded()
        }
    }
}
