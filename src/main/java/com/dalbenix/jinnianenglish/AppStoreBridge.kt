/*
 * Exposes two WebView JavaScript methods that delegate to AppStoreHelper and always answer with a
 * JSON string rather than throwing. getInstalledAppStores reports the detected stores;
 * openAppStoreForRating takes the first detected store and opens this app's page in it. Failures
 * come back as {success:false, error, code}, with code INVALID_CONTEXT, NO_STORE_FOUND,
 * INTENT_FAILED or UNKNOWN_ERROR.
 */
package com.dalbenix.jinnianenglish

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * 应用商城调用桥接类
 * 提供给 JavaScript 调用的接口，用于检测和跳转到应用商城
 */
class AppStoreBridge(private val context: Context) {
    
    private val TAG = "AppStoreBridge"
    
    /**
     * 获取已安装的商城列表（供 JavaScript 调用）
     * 返回JSON字符串，包含商城列表
     */
    @JavascriptInterface
    fun getInstalledAppStores(): String {
        Log.d(TAG, "JavaScript调用getInstalledAppStores()")
        
        return try {
            // Detection is cached inside AppStoreHelper, so repeat calls return the first result
            // until clearCache is called.
            val stores = AppStoreHelper.detectInstalledStores(context)
            val packageName = context.packageName
            AppStoreHelper.storesToJson(stores, packageName)
        } catch (e: Exception) {
            Log.e(TAG, "获取商城列表失败: ${e.message}", e)
            "{\"success\": false, \"error\": \"获取商城列表失败\", \"code\": \"UNKNOWN_ERROR\"}"
        }
    }
    
    /**
     * 打开应用商城进行评分（供 JavaScript 调用）
     * 返回JSON字符串，表示操作结果
     */
    @JavascriptInterface
    fun openAppStoreForRating(): String {
        Log.d(TAG, "JavaScript调用openAppStoreForRating()")
        
        return try {
            // This check also happens inside openAppStore, but doing it here gives a non-Activity
            // context its own INVALID_CONTEXT code instead of the generic INTENT_FAILED.
            if (context !is Activity) {
                Log.e(TAG, "Context必须是Activity")
                return "{\"success\": false, \"error\": \"Context必须是Activity\", \"code\": \"INVALID_CONTEXT\"}"
            }
            
            val packageName = context.packageName
            val bestStore = AppStoreHelper.getBestStore(context)
            
            if (bestStore == null) {
                return "{\"success\": false, \"error\": \"未检测到已安装的应用商城\", \"code\": \"NO_STORE_FOUND\"}"
            }
            
            val success = AppStoreHelper.openAppStore(context, packageName, bestStore)
            
            if (success) {
                "{\"success\": true, \"message\": \"已尝试打开应用商城\", \"store\": \"${bestStore.name}\"}"
            } else {
                "{\"success\": false, \"error\": \"无法打开应用商城\", \"code\": \"INTENT_FAILED\"}"
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开应用商城失败: ${e.message}", e)
            "{\"success\": false, \"error\": \"打开应用商城失败\", \"code\": \"UNKNOWN_ERROR\"}"
        }
    }
}
