/*
 * Forwards MainActivity lifecycle callbacks to an AppStateManager and a WebViewLifecycleManager,
 * and drives the web page's own save, restore, foreground and background hooks by evaluating
 * JavaScript. init must run first: until then both managers are null, every ?. call is skipped,
 * and the callbacks only log. On pause, stop and destroy it asks the page to save its state. On
 * resume it asks the page to restore state and then to announce foreground, unless onNewIntent
 * came just before. The onNewIntent flag is the only state carried between callbacks.
 */
package com.dalbenix.jinnianenglish

import android.content.Intent
import android.os.Bundle

/**
 * Activity生命周期处理集成类
 * 统一处理Activity生命周期、状态恢复集成
 */
class ActivityLifecycleHandler(private val activity: MainActivity) {

    private var appStateManager: AppStateManager? = null
    private var webViewLifecycleManager: WebViewLifecycleManager? = null
    /**
     * Set by onNewIntent and read by the next onResume, which skips one foreground notification
     * and then clears the flag, so a later ordinary resume notifies again.
     */
    private var isOnNewIntentCalled = false
    
    /**
     * 初始化管理器
     */
    fun init(
        appStateManager: AppStateManager,
        webViewLifecycleManager: WebViewLifecycleManager
    ) {
        // Calling init again replaces the stored managers; callbacks that arrive before init find
        // both fields null and do no manager work.
        this.appStateManager = appStateManager
        this.webViewLifecycleManager = webViewLifecycleManager
        
        println("🔧 [ActivityLifecycleHandler] 初始化完成")
    }
    
    /**
     * 处理onCreate
     */
    fun onCreate(savedInstanceState: Bundle?) {
        println("🚀 [ActivityLifecycleHandler] onCreate: savedInstanceState=${savedInstanceState != null}")
        
        // 优先从savedInstanceState恢复状态
        if (savedInstanceState != null) {
            // The elvis turns a missing manager into false, so the failure message is logged both
            // when restore returns false and when init has not run.
            val restored = appStateManager?.restoreInstanceState(savedInstanceState) ?: false
            if (restored) {
                println("✅ [ActivityLifecycleHandler] 从savedInstanceState恢复状态成功")
            } else {
                println("⚠️ [ActivityLifecycleHandler] 从savedInstanceState恢复状态失败")
            }
        } else {
            // 如果没有savedInstanceState，检查持久化状态
            val shouldRestore = appStateManager?.shouldRestoreState() ?: false
            // The answer from shouldRestoreState only picks which message is logged; nothing in
            // this branch applies any stored state.
            if (shouldRestore) {
                println("✅ [ActivityLifecycleHandler] 检测到需要恢复状态（前台切换）")
            } else {
                println("ℹ️ [ActivityLifecycleHandler] 不需要恢复状态（全新启动或后台时间过长）")
            }
        }
    }
    
    /**
     * 处理onNewIntent
     * 当Activity已经存在时，通过Intent重新启动Activity会触发此方法
     */
    fun onNewIntent(intent: android.content.Intent?) {
        println("🎯 [ActivityLifecycleHandler] onNewIntent: intent=$intent")
        // 标记onNewIntent已调用，避免在onResume中重复通知JS前台状态
        isOnNewIntentCalled = true
    }
    
    /**
     * 处理onStart
     */
    fun onStart() {
        println("▶️ [ActivityLifecycleHandler] onStart")
    }
    
    /**
     * 处理onRestart
     */
    fun onRestart() {
        println("🔄 [ActivityLifecycleHandler] onRestart")
    }
    
    /**
     * 处理onResume
     */
    fun onResume() {
        // The WebView is resumed before any script is sent, and the restore script is sent before
        // the foreground one; both go through the same evaluateJavaScript.
        println("▶️ [ActivityLifecycleHandler] onResume")
        
        // 恢复WebView
        webViewLifecycleManager?.onResume()
        
        // 通知JS恢复状态
        notifyJsRestoreState()
        
        // onNewIntent 已调用时不再通知JS前台状态
        if (!isOnNewIntentCalled) {
            // For example, onNewIntent followed by onResume sends the restore script, skips this
            // foreground call and resets the flag to false.
            notifyJsForeground()
        }
        
        // 重置onNewIntent标记
        isOnNewIntentCalled = false
    }
    
    /**
     * 处理onPause
     */
    fun onPause() {
        // The save script is sent before webViewLifecycleManager.onPause runs, and the background
        // notice is sent after it.
        println("⏸️ [ActivityLifecycleHandler] onPause 开始")
        
        // 保存JS状态
        saveCurrentJsState()
        
        // 暂停WebView
        webViewLifecycleManager?.onPause()
        
        // 通知JS进入后台状态
        notifyJsBackground()
        
        println("⏸️ [ActivityLifecycleHandler] onPause 完成")
    }
    
    /**
     * 处理onStop
     */
    fun onStop() {
        println("⏹️ [ActivityLifecycleHandler] onStop 开始")
        
        // This repeats the save sent in onPause; each run calls only the first save hook the page
        // exposes.
        saveCurrentJsState()
        
        println("⏹️ [ActivityLifecycleHandler] onStop 完成")
    }
    
    /**
     * 处理onDestroy
     */
    fun onDestroy() {
        println("🧹 [ActivityLifecycleHandler] onDestroy 开始")
        
        // This order keeps the save request ahead of webViewLifecycleManager.onDestroy.
        saveCurrentJsState()
        
        // 销毁WebView
        webViewLifecycleManager?.onDestroy()
        
        println("🧹 [ActivityLifecycleHandler] onDestroy 完成")
    }
    
    /**
     * 处理onSaveInstanceState
     */
    fun onSaveInstanceState(outState: Bundle?) {
        // outState is passed on unchanged, null included, and only the AppStateManager is asked to
        // write into it.
        println("💾 [ActivityLifecycleHandler] onSaveInstanceState")
        
        // 保存AppState到Bundle
        appStateManager?.saveInstanceState(outState)
    }
    
    /**
     * 处理onRestoreInstanceState
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        println("🔄 [ActivityLifecycleHandler] onRestoreInstanceState")
        
        // A null bundle restores nothing; otherwise AppStateManager gets the bundle first, then
        // the WebView manager. Unlike in onCreate, the result of restoreInstanceState is ignored
        // here.
        if (savedInstanceState != null) {
            // 从Bundle恢复AppState
            appStateManager?.restoreInstanceState(savedInstanceState)
            
            webViewLifecycleManager?.onRestoreInstanceState(savedInstanceState)
        }
    }
    
    /**
     * 通知JS前台状态
     */
    private fun notifyJsForeground() {
        // The two hooks are checked independently, so a page that defines both notifyAppForeground
        // and AppStateBridge.onForeground gets both called; the result reaches the callback only
        // to be logged.
        webViewLifecycleManager?.evaluateJavaScript("""
            if (typeof window.notifyAppForeground === 'function') {
                window.notifyAppForeground();
            }
            if (typeof window.AppStateBridge === 'object' && typeof window.AppStateBridge.onForeground === 'function') {
                window.AppStateBridge.onForeground();
            }
        """.trimIndent()) { result ->
            println("📱 [ActivityLifecycleHandler] 通知JS前台状态: $result")
        }
    }
    
    /**
     * 通知JS后台状态
     */
    private fun notifyJsBackground() {
        // Works like the foreground script: each of the two background hooks runs if it is
        // present.
        webViewLifecycleManager?.evaluateJavaScript("""
            if (typeof window.notifyAppBackground === 'function') {
                window.notifyAppBackground();
            }
            if (typeof window.AppStateBridge === 'object' && typeof window.AppStateBridge.onBackground === 'function') {
                window.AppStateBridge.onBackground();
            }
        """.trimIndent()) { result ->
            println("📱 [ActivityLifecycleHandler] 通知JS后台状态: $result")
        }
    }
    
    /**
     * 通知JS恢复状态
     * 依次尝试 restoreAppState、appStateIntegrator、AppStateBridge
     */
    fun notifyJsRestoreState() {
        // The IIFE returns at the first hook it finds, checking restoreAppState, then
        // appStateIntegrator.restoreState, then AppStateBridge.restoreState, so at most one
        // restore runs. When none exists it logs the types of the three candidates and returns
        // 'not_found'.
        webViewLifecycleManager?.evaluateJavaScript("""
            (function() {
                console.log('📱 [Native] 开始恢复JS状态');
                
                if (typeof window.restoreAppState === 'function') {
                    window.restoreAppState();
                    console.log('📱 [Native] 已调用restoreAppState');
                    return 'success';
                }
                
                if (typeof window.appStateIntegrator === 'object' && typeof window.appStateIntegrator.restoreState === 'function') {
                    window.appStateIntegrator.restoreState();
                    console.log('📱 [Native] 已调用appStateIntegrator.restoreState');
                    return 'success';
                }
                
                if (typeof window.AppStateBridge === 'object' && typeof window.AppStateBridge.restoreState === 'function') {
                    window.AppStateBridge.restoreState();
                    console.log('📱 [Native] 已调用AppStateBridge.restoreState');
                    return 'success';
                }
                
                console.warn('⚠️ [Native] 未找到恢复状态的方法');
                console.warn('⚠️ [Native] window.appStateIntegrator:', typeof window.appStateIntegrator);
                console.warn('⚠️ [Native] window.AppStateBridge:', typeof window.AppStateBridge);
                console.warn('⚠️ [Native] window.restoreAppState:', typeof window.restoreAppState);
                return 'not_found';
            })()
        """.trimIndent()) { result ->
            println("📱 [ActivityLifecycleHandler] 通知JS恢复状态: $result")
        }
    }
    
    /**
     * 将Map转换为JSON字符串
     */
    private fun convertToJson(map: Map<String, Any?>): String {
        val sb = StringBuilder()
        sb.append("{")
        var first = true
        for ((key, value) in map) {
            if (!first) sb.append(",")
            first = false
            sb.append("\"$key\":")
            when (value) {
                is String -> sb.append("\"${value.replace("\"", "\\\"")}\"")
                is Number -> sb.append(value)
                is Boolean -> sb.append(value)
                null -> sb.append("null")
                else -> sb.append("\"$value\"")
            }
        }
        sb.append("}")
        return sb.toString()
    }
    
    /**
     * 保存当前JS状态
     * 依次尝试 saveAllStates、appStateIntegrator、statePersistence、AppStateBridge
     */
    fun saveCurrentJsState() {
        // Checks four hooks in order and stops at the first one present. The third hook builds a
        // snapshot from window.unifiedSPA; when unifiedSPA or a field is missing, currentPage
        // defaults to 'words' and the other fields to an empty object or array.
        webViewLifecycleManager?.evaluateJavaScript("""
            (function() {
                console.log('📱 [Native] 开始保存JS状态');
                
                if (typeof window.saveAllStates === 'function') {
                    window.saveAllStates();
                    console.log('📱 [Native] 已调用saveAllStates');
                    return 'success';
                }
                
                if (typeof window.appStateIntegrator === 'object' && typeof window.appStateIntegrator.saveCurrentState === 'function') {
                    window.appStateIntegrator.saveCurrentState();
                    console.log('📱 [Native] 已调用appStateIntegrator.saveCurrentState');
                    return 'success';
                }
                
                if (typeof window.appStateIntegrator === 'object' && typeof window.appStateIntegrator.statePersistence === 'object' && typeof window.appStateIntegrator.statePersistence.saveAllStates === 'function') {
                    window.appStateIntegrator.statePersistence.saveAllStates({
                        currentPage: window.unifiedSPA?.currentPage || 'words',
                        navState: window.unifiedSPA?.navState || {},
                        iframeStates: window.unifiedSPA?.iframeStates || {},
                        pageStack: window.unifiedSPA?.pageStack || [],
                        scrollPositions: window.unifiedSPA?.scrollPositions || {}
                    });
                    console.log('📱 [Native] 已调用appStateIntegrator.statePersistence.saveAllStates');
                    return 'success';
                }
                
                if (typeof window.AppStateBridge === 'object' && typeof window.AppStateBridge.saveCurrentState === 'function') {
                    window.AppStateBridge.saveCurrentState();
                    console.log('📱 [Native] 已调用AppStateBridge.saveCurrentState');
                    return 'success';
                }
                
                console.warn('⚠️ [Native] 未找到保存状态的方法');
                console.warn('⚠️ [Native] window.appStateIntegrator:', typeof window.appStateIntegrator);
                console.warn('⚠️ [Native] window.appStateIntegrator.saveCurrentState:', typeof window.appStateIntegrator?.saveCurrentState);
                console.warn('⚠️ [Native] window.appStateIntegrator.statePersistence:', typeof window.appStateIntegrator?.statePersistence);
                console.warn('⚠️ [Native] window.AppStateBridge:', typeof window.AppStateBridge);
                console.warn('⚠️ [Native] window.saveAllStates:', typeof window.saveAllStates);
                return 'not_found';
            })()
        """.trimIndent()) { result ->
            // JS端返回的结果是带引号的字符串，需要去除引号
            println("📱 [ActivityLifecycleHandler] 保存JS状态结果: $result")
            // For example, the result "\"success\"" loses its surrounding quotes and becomes
            // success. A null result stays null and, like not_found, takes the not-successful
            // branch.
            val cleanResult = result?.trim()?.removeSurrounding("\"")
            if (cleanResult == "success") {
                println("✅ [ActivityLifecycleHandler] JS状态保存成功")
            } else {
                println("⚠️ [ActivityLifecycleHandler] JS状态保存未成功: $result")
            }
        }
    }
    
}
