/*
 * Keeps strings in the app_cache SharedPreferences file. It runs cache writes, clears, bulk loads
 * and caller-supplied requests on one worker thread, and posts the bulk results back to the main
 * thread. getInstance builds one instance per process on first use. Since all queued tasks share
 * that worker, a load queued after a save sees the save, and a slow request delays every cache
 * task queued behind it.
 */
package com.dalbenix.jinnianenglish

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 数据缓存管理器
 * 管理本地缓存和后台数据加载
 */
class DataCacheManager private constructor(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)

    /**
     * One worker thread serves saves, clears and loads, so they run one at a time in the order
     * they were queued: a later save or clear of a key is never overtaken by an earlier one.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        @Volatile
        private var instance: DataCacheManager? = null

        fun getInstance(context: Context): DataCacheManager {
            // The volatile field lets the fast path skip the lock, and the second check inside the
            // lock stops two threads from each building an instance; only the application context
            // is kept.
            return instance ?: synchronized(this) {
                instance ?: DataCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        // 缓存 Keys
        private const val KEY_USER_INFO = "user_info"
        private const val KEY_LEARNING_PLAN = "learning_plan"
        private const val KEY_RECENT_WORDS = "recent_words"
        private const val KEY_DAILY_TARGET = "daily_target"
    }

    /**
     * 保存数据到本地缓存
     */
    fun saveData(key: String, data: String) {
        executorService.execute {
            try {
                // apply() updates memory at once and writes to disk later, so the message means
                // the value can be read, not that it is stored on disk.
                sharedPreferences.edit()
                    .putString(key, data)
                    .apply()
                println("💾 [Cache] 保存数据成功: $key")
            } catch (e: Exception) {
                println("❌ [Cache] 保存数据失败: $key, ${e.message}")
            }
        }
    }

    /**
     * 从本地缓存加载数据
     */
    fun loadData(key: String): String? {
        // Runs on the caller's thread: just after saveData this may still return the old value,
        // since the save can still be waiting on the worker.
        return try {
            sharedPreferences.getString(key, null)
        } catch (e: Exception) {
            println("❌ [Cache] 加载数据失败: $key, ${e.message}")
            null
        }
    }

    /**
     * 清除特定数据的缓存
     */
    fun clearCache(key: String) {
        executorService.execute {
            try {
                sharedPreferences.edit()
                    .remove(key)
                    .apply()
                println("🗑️ [Cache] 清除缓存成功: $key")
            } catch (e: Exception) {
                println("❌ [Cache] 清除缓存失败: $key, ${e.message}")
            }
        }
    }

    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        executorService.execute {
            try {
                sharedPreferences.edit()
                    .clear()
                    .apply()
                println("🗑️ [Cache] 清除所有缓存成功")
            } catch (e: Exception) {
                println("❌ [Cache] 清除所有缓存失败: ${e.message}")
            }
        }
    }

    /**
     * ============ 后台数据加载方法 ============
     */

    /**
     * 在后台线程加载首页数据
     * 从本地缓存依次读取4项数据，全部读取后返回结果
     *
     * @param callback 所有数据加载完成后的回调
     */
    fun loadHomeScreenData(callback: (Map<String, String?>) -> Unit) {
        // Saves and clears queued earlier have run by now; the map always holds all four names,
        // with null for any key never saved.
        executorService.execute {
            val results = mutableMapOf<String, String?>()

            // 依次读取所有缓存数据
            val userInfo = loadData(KEY_USER_INFO)
            val learningPlan = loadData(KEY_LEARNING_PLAN)
            val recentWords = loadData(KEY_RECENT_WORDS)
            val dailyTarget = loadData(KEY_DAILY_TARGET)

            results["userInfo"] = userInfo
            results["learningPlan"] = learningPlan
            results["recentWords"] = recentWords
            results["dailyTarget"] = dailyTarget

            // 回到主线程执行回调
            mainHandler.post { callback(results) }
        }
    }

    /**
     * 在后台线程依次执行多个API请求
     *
     * @param apiRequests 数组中包含多个 API 请求任务
     * @param callback 所有请求完成后的回调
     */
    fun fetchApiDataSequentially(
        apiRequests: Array<() -> String?>,
        callback: (List<String?>) -> Unit
    ) {
        executorService.execute {
            // Results match apiRequests in order and count: three requests whose second throws
            // give [r1, null, r3], and an empty array gives an empty list.
            val results = mutableListOf<String?>()
            
            // 依次执行所有 API 请求，失败的请求结果为 null
            apiRequests.forEach { request ->
                try {
                    val result = request()
                    results.add(result)
                } catch (e: Exception) {
                    println("❌ [API] 请求失败: ${e.message}")
                    results.add(null)
                }
            }

            // 回到主线程执行回调
            mainHandler.post { callback(results) }
        }
    }

    /**
     * 关闭线程池
     */
    fun shutdown() {
        // Tasks already queued still run, but the executor rejects any later save, clear or bulk
        // load, and getInstance still returns this instance.
        executorService.shutdown()
    }
}
