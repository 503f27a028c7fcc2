/*
 * Keeps the web UI's state in a private SharedPreferences file behind one process-wide instance:
 * URL, scroll offset, current page, navigation, user, iframe and page-stack strings, a foreground
 * flag and a last-save timestamp. Activities copy it into and out of a Bundle across recreation,
 * and the page side writes it as a map through saveJavaScriptState and reads it back through
 * getJavaScriptState. Each single-field setter also stamps the timestamp, which shouldRestoreState
 * combines with the foreground flag. Two in-memory maps, not persisted, hold cached and API data
 * that getAllInitData merges. A WebView set through setWebView supplies the live URL and scroll
 * offset when the Bundle is saved.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.WebView

/**
 * 应用状态管理器
 * 统一管理WebView状态、JavaScript状态、用户数据等
 */
class AppStateManager private constructor(context: Context) {

    /**
     * The same key strings name entries both in the preferences and in the Bundle, which lets
     * restoreInstanceState copy field by field.
     */
    companion object {
        private const val PREFS_NAME = "app_state_manager"

        // 状态键名
        private const val KEY_WEBVIEW_URL = "webview_url"
        private const val KEY_WEBVIEW_SCROLL_Y = "webview_scroll_y"
        private const val KEY_CURRENT_PAGE = "current_page"
        private const val KEY_NAV_STATE = "nav_state"
        private const val KEY_USER_DATA = "user_data"
        private const val KEY_IFRAME_STATES = "iframe_states"
        private const val KEY_PAGE_STACK = "page_stack"
        private const val KEY_IS_FOREGROUND = "is_foreground"
        private const val KEY_LAST_TIMESTAMP = "last_timestamp"
        private const val KEY_CACHED_DATA = "cached_data"
        private const val KEY_API_DATA = "api_data"

        /**
         * Volatile makes an instance published inside the lock visible to threads that read it
         * outside the lock in getInstance.
         */
        @Volatile
        private var instance: AppStateManager? = null

        /**
         * Double-checked locking: only the first call creates the instance, and later calls ignore
         * their context; the application context is kept so no Activity is held.
         */
        fun getInstance(context: Context): AppStateManager {
            return instance ?: synchronized(this) {
                instance ?: AppStateManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Read only by saveInstanceState, for the live URL and scroll offset.
     */
    private var webView: WebView? = null
    
    // 🚀 内存中的缓存数据
    private val cachedData = mutableMapOf<String, Any>()
    /**
     * Never holds nulls, because setApiData skips them.
     */
    private val apiData = mutableMapOf<String, Any>()

    fun setWebView(webView: WebView) {
        this.webView = webView
    }

    /**
     * Called when the Activity owning [webView] is destroyed, so the singleton no longer keeps it
     * (and through it the Activity); a WebView set since by another Activity is kept.
     */
    fun releaseWebView(webView: WebView) {
        if (this.webView === webView) this.webView = null
    }

    // ==================== Activity 重建时的状态保存和恢复 ====================
    
    /**
     * 保存 Activity 重建时的实例状态
     * @param outState Bundle 对象，用于保存状态
     */
    fun saveInstanceState(outState: android.os.Bundle?) {
        // A null Bundle saves nothing. Only URL and scroll offset come from the live WebView; the
        // other strings are copied from the preferences, so they are whatever the last save wrote,
        // with the foreground flag forced to true and the timestamp set to now.
        outState?.apply {
            // 保存 WebView 基本状态
            putString(KEY_WEBVIEW_URL, webView?.url)
            putInt(KEY_WEBVIEW_SCROLL_Y, webView?.scrollY ?: 0)
            
            // 保存应用基本状态
            putString(KEY_CURRENT_PAGE, prefs.getString(KEY_CURRENT_PAGE, "words"))
            putString(KEY_NAV_STATE, prefs.getString(KEY_NAV_STATE, ""))
            putString(KEY_USER_DATA, prefs.getString(KEY_USER_DATA, ""))
            putString(KEY_IFRAME_STATES, prefs.getString(KEY_IFRAME_STATES, ""))
            putString(KEY_PAGE_STACK, prefs.getString(KEY_PAGE_STACK, ""))
            putBoolean(KEY_IS_FOREGROUND, true)
            putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            println("💾 [AppStateManager] 保存实例状态: URL=${webView?.url}, ScrollY=${webView?.scrollY}")
        }
    }
    
    /**
     * 保存JavaScript状态
     */
    fun saveJavaScriptState(states: Map<String, Any?>) {
        // Only a boxed Long is accepted; a number arriving as Int or Double fails the cast and the
        // current time is used instead.
        val lastTimestamp = states["lastTimestamp"] as? Long ?: System.currentTimeMillis()
        prefs.edit().apply {
            // A missing or non-string field is written as an empty string, overwriting the old
            // value; getJavaScriptState then returns "" for it, since its "{}" default applies
            // only when the key is absent.
            putString(KEY_CURRENT_PAGE, states["currentPage"] as? String ?: "")
            putString(KEY_NAV_STATE, states["navState"] as? String ?: "")
            putString(KEY_USER_DATA, states["userData"] as? String ?: "")
            putString(KEY_IFRAME_STATES, states["iframeStates"] as? String ?: "")
            putString(KEY_PAGE_STACK, states["pageStack"] as? String ?: "")
            // Defaults to false, so a map without this flag makes shouldRestoreState return false
            // afterwards.
            putBoolean(KEY_IS_FOREGROUND, states["isForeground"] as? Boolean ?: false)
            putLong(KEY_LAST_TIMESTAMP, lastTimestamp)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so reads right after already see the new values.
            apply()
        }
        println("💾 [AppStateManager] 保存JavaScript状态: ${states["currentPage"]}, 时间戳: $lastTimestamp")
    }
    
    /**
     * 获取JavaScript状态
     */
    fun getJavaScriptState(): Map<String, Any?> {
        val states = mutableMapOf<String, Any?>()
        // These fallbacks ("{}" and "[]") differ from the "" used by getNavState and the other
        // single getters, so the same empty state reads differently depending on the getter.
        states["currentPage"] = prefs.getString(KEY_CURRENT_PAGE, "words") ?: "words"
        states["navState"] = prefs.getString(KEY_NAV_STATE, "{}") ?: "{}"
        states["userData"] = prefs.getString(KEY_USER_DATA, "{}") ?: "{}"
        states["iframeStates"] = prefs.getString(KEY_IFRAME_STATES, "{}") ?: "{}"
        states["pageStack"] = prefs.getString(KEY_PAGE_STACK, "[]") ?: "[]"
        states["isForeground"] = prefs.getBoolean(KEY_IS_FOREGROUND, false)
        // 0 means no save has stamped a timestamp.
        states["lastTimestamp"] = prefs.getLong(KEY_LAST_TIMESTAMP, 0)
        
        println("📦 [AppStateManager] 获取JavaScript状态: ${states["currentPage"]}, 时间戳: ${states["lastTimestamp"]}")
        return states
    }
    
    /**
     * 检查是否应该恢复状态
     */
    fun checkShouldRestoreState(): Boolean {
        return shouldRestoreState()
    }
    
    /**
     * 清理所有保存的状态
     */
    fun clearAllState() {
        // Also empties the two in-memory maps, not only the preferences.
        clearState()
    }
    
    /**
     * 从保存的 Bundle 中恢复实例状态
     * @param savedInstanceState 之前保存的 Bundle 对象
     * @return 是否成功恢复了状态
     */
    fun restoreInstanceState(savedInstanceState: android.os.Bundle?): Boolean {
        // Returns false and leaves the preferences untouched when there is no Bundle; otherwise
        // every field from the Bundle overwrites the stored one.
        return savedInstanceState?.let { bundle ->
            val webViewUrl = bundle.getString(KEY_WEBVIEW_URL)
            val webViewScrollY = bundle.getInt(KEY_WEBVIEW_SCROLL_Y, 0)
            val currentPage = bundle.getString(KEY_CURRENT_PAGE) ?: "words"
            val navState = bundle.getString(KEY_NAV_STATE) ?: ""
            val userData = bundle.getString(KEY_USER_DATA) ?: ""
            val iframeStates = bundle.getString(KEY_IFRAME_STATES) ?: ""
            val pageStack = bundle.getString(KEY_PAGE_STACK) ?: ""
            // Defaults to true here, unlike saveJavaScriptState, which defaults to false.
            val isForeground = bundle.getBoolean(KEY_IS_FOREGROUND, true)
            // Keeps the Bundle's timestamp rather than stamping the current time.
            val lastTimestamp = bundle.getLong(KEY_LAST_TIMESTAMP, 0)

            println("🔄 [AppStateManager] 恢复实例状态: URL=${webViewUrl}, ScrollY=${webViewScrollY}, Page=${currentPage}")
            
            // 更新到 SharedPreferences
            prefs.edit().apply {
                // Passing a null URL to putString removes the entry, so getWebViewState then
                // returns null for it.
                putString(KEY_WEBVIEW_URL, webViewUrl)
                putInt(KEY_WEBVIEW_SCROLL_Y, webViewScrollY)
                putString(KEY_CURRENT_PAGE, currentPage)
                putString(KEY_NAV_STATE, navState)
                putString(KEY_USER_DATA, userData)
                putString(KEY_IFRAME_STATES, iframeStates)
                putString(KEY_PAGE_STACK, pageStack)
                putBoolean(KEY_IS_FOREGROUND, isForeground)
                putLong(KEY_LAST_TIMESTAMP, lastTimestamp)
                apply()
            }
            
            true // 成功恢复状态
        } ?: false // 没有状态需要恢复
    }

    // ==================== WebView 状态管理 ====================

    /**
     * 保存WebView当前状态
     */
    fun saveWebViewState(url: String?, scrollY: Int) {
        prefs.edit().apply {
            putString(KEY_WEBVIEW_URL, url)
            putInt(KEY_WEBVIEW_SCROLL_Y, scrollY)
            // Stamping the timestamp here and in every setter below makes shouldRestoreState true
            // as long as the foreground flag is set.
            putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            apply()
        }
        println("💾 [AppStateManager] 保存WebView状态: URL=${url}, ScrollY=${scrollY}")
    }

    /**
     * 获取WebView状态
     */
    fun getWebViewState(): Pair<String?, Int> {
        // The URL is null when nothing was saved or a null URL was written.
        val url = prefs.getString(KEY_WEBVIEW_URL, null)
        val scrollY = prefs.getInt(KEY_WEBVIEW_SCROLL_Y, 0)
        return Pair(url, scrollY)
    }

    // ==================== 应用页面状态管理 ====================

    /**
     * 保存当前页面状态
     */
    fun saveCurrentPage(page: String) {
        // Example: saveCurrentPage("words") on empty preferences sets a nonzero timestamp; with
        // the foreground flag absent, isForeground defaults to true, so shouldRestoreState becomes
        // true.
        prefs.edit()
            .putString(KEY_CURRENT_PAGE, page)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("💾 [AppStateManager] 保存当前页面: ${page}")
    }

    /**
     * 获取当前页面状态
     */
    fun getCurrentPage(): String {
        return prefs.getString(KEY_CURRENT_PAGE, "words") ?: "words"
    }

    /**
     * 保存导航状态
     */
    fun saveNavState(navState: String) {
        prefs.edit()
            .putString(KEY_NAV_STATE, navState)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("💾 [AppStateManager] 保存导航状态: $navState")
    }

    /**
     * 获取导航状态
     */
    fun getNavState(): String {
        return prefs.getString(KEY_NAV_STATE, "") ?: ""
    }

    /**
     * 保存用户数据
     */
    fun saveUserData(userData: String) {
        prefs.edit()
            .putString(KEY_USER_DATA, userData)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("💾 [AppStateManager] 保存用户数据")
    }

    /**
     * 获取用户数据
     */
    fun getUserData(): String {
        return prefs.getString(KEY_USER_DATA, "") ?: ""
    }

    /**
     * 保存iframe状态
     */
    fun saveIframeStates(iframeStates: String) {
        prefs.edit()
            .putString(KEY_IFRAME_STATES, iframeStates)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("💾 [AppStateManager] 保存iframe状态")
    }

    /**
     * 获取iframe状态
     */
    fun getIframeStates(): String {
        return prefs.getString(KEY_IFRAME_STATES, "") ?: ""
    }

    /**
     * 保存页面栈状态
     */
    fun savePageStack(pageStack: String) {
        prefs.edit()
            .putString(KEY_PAGE_STACK, pageStack)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("💾 [AppStateManager] 保存页面栈")
    }

    /**
     * 获取页面栈状态
     */
    fun getPageStack(): String {
        return prefs.getString(KEY_PAGE_STACK, "") ?: ""
    }

    /**
     * 设置应用前台状态
     */
    fun setForegroundState(isForeground: Boolean) {
        prefs.edit()
            .putBoolean(KEY_IS_FOREGROUND, isForeground)
            .putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            .apply()
        println("📱 [AppStateManager] 设置前台状态: $isForeground")
    }

    /**
     * 获取应用前台状态
     */
    fun isForeground(): Boolean {
        // Defaults to true, whereas getJavaScriptState reports false for the same missing entry.
        return prefs.getBoolean(KEY_IS_FOREGROUND, true)
    }

    /**
     * 获取最后保存时间戳
     */
    fun getLastTimestamp(): Long {
        return prefs.getLong(KEY_LAST_TIMESTAMP, 0)
    }

    // ==================== 状态检查方法 ====================

    /**
     * 判断是否需要恢复状态
     */
    fun shouldRestoreState(): Boolean {
        val lastTimestamp = getLastTimestamp()
        val currentTime = System.currentTimeMillis()
        // timeDiff only appears in the log; the decision ignores how old the saved state is.
        val timeDiff = currentTime - lastTimestamp
        val isForeground = isForeground()

        // 条件：应用在前台 + 有保存的状态
        val shouldRestore = isForeground && lastTimestamp > 0
        println("🔍 [AppStateManager] 检查是否需要恢复状态: 前台退出=$isForeground, 时间差=${timeDiff}ms, 有保存状态=${lastTimestamp > 0}, 恢复=$shouldRestore")
        return shouldRestore
    }

    /**
     * 清除所有状态
     */
    fun clearState() {
        // Afterwards the timestamp reads 0, so shouldRestoreState stays false until some save
        // method runs again.
        prefs.edit().clear().apply()
        cachedData.clear()
        apiData.clear()
        println("🧹 [AppStateManager] 清除所有状态")
    }
    
    // ==================== 缓存数据管理 ====================
    
    /**
     * 设置缓存数据到内存
     */
    fun setCachedData(key: String, data: Any) {
        // Held only in memory: lost when the process ends and kept until clearState.
        cachedData[key] = data
        println("💾 [AppStateManager] 设置缓存数据: $key")
    }
    
    /**
     * 获取缓存数据
     */
    fun getCachedData(key: String): Any? {
        return cachedData[key]
    }
    
    /**
     * 设置API数据到内存
     */
    fun setApiData(key: String, data: Any?) {
        // A null value is ignored, so any earlier value under the key stays.
        if (data != null) {
            apiData[key] = data
            println("💾 [AppStateManager] 设置API数据: $key")
        }
    }
    
    /**
     * 获取API数据
     */
    fun getApiData(key: String): Any? {
        return apiData[key]
    }
    
    /**
     * 获取所有缓存的初始化数据
     */
    fun getAllInitData(): Map<String, Any> {
        val allData = mutableMapOf<String, Any>()
        allData.putAll(cachedData)
        // Added after cachedData, so on a shared key the API value wins; for example cached "a"→1
        // and API "a"→2 yields "a"→2.
        allData.putAll(apiData)
        return allData
    }

    /**
     * 保存所有状态
     */
    fun saveAllStates(
        url: String?,
        scrollY: Int,
        currentPage: String,
        navState: String,
        userData: String,
        iframeStates: String,
        pageStack: String
    ) {
        // Writes every field in one edit and forces the foreground flag to true, so a later
        // shouldRestoreState returns true.
        prefs.edit().apply {
            putString(KEY_WEBVIEW_URL, url)
            putInt(KEY_WEBVIEW_SCROLL_Y, scrollY)
            putString(KEY_CURRENT_PAGE, currentPage)
            putString(KEY_NAV_STATE, navState)
            putString(KEY_USER_DATA, userData)
            putString(KEY_IFRAME_STATES, iframeStates)
            putString(KEY_PAGE_STACK, pageStack)
            putBoolean(KEY_IS_FOREGROUND, true)
            putLong(KEY_LAST_TIMESTAMP, System.currentTimeMillis())
            apply()
        }
        println("💾 [AppStateManager] 保存所有状态")
    }

    /**
     * 获取所有状态
     */
    fun getAllStates(): Map<String, Any?> {
        // Keyed by the raw preference names, not the camelCase names used by getJavaScriptState;
        // the URL entry may be null.
        return mapOf(
            KEY_WEBVIEW_URL to prefs.getString(KEY_WEBVIEW_URL, null),
            KEY_WEBVIEW_SCROLL_Y to prefs.getInt(KEY_WEBVIEW_SCROLL_Y, 0),
            KEY_CURRENT_PAGE to prefs.getString(KEY_CURRENT_PAGE, "words"),
            KEY_NAV_STATE to prefs.getString(KEY_NAV_STATE, ""),
            KEY_USER_DATA to prefs.getString(KEY_USER_DATA, ""),
            KEY_IFRAME_STATES to prefs.getString(KEY_IFRAME_STATES, ""),
            KEY_PAGE_STACK to prefs.getString(KEY_PAGE_STACK, ""),
            KEY_IS_FOREGROUND to prefs.getBoolean(KEY_IS_FOREGROUND, true),
            KEY_LAST_TIMESTAMP to prefs.getLong(KEY_LAST_TIMESTAMP, 0)
        )
    }
}
