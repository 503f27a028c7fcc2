/*
 * Keeps one IWXAPI per process and recreates it only when the resolved AppId changes. The login
 * code gets it through getOrCreate and later reads the saved application context for signature
 * checks.
 */
package com.dalbenix.jinnianenglish.wechat

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 进程内统一注册微信开放平台 AppId，AppId 未变时复用已注册的 [IWXAPI]。
 */
object WeChatSdkHolder {
    @Volatile
    private var api: IWXAPI? = null

    @Volatile
    private var registeredAppId: String? = null

    @Volatile
    private var appContext: Context? = null

    /** 最近一次 getOrCreate 记录的应用 Context，用于签名诊断 */
    fun applicationContext(): Context? = appContext

    fun getRegisteredAppId(): String? = registeredAppId

    /**
     * Synchronized so that two callers cannot both create and register an API at the same time.
     */
    @Synchronized
    fun getOrCreate(context: Context, appId: String): IWXAPI {
        // The incoming id is passed through requireAppId, and the cache check below compares
        // against this resolved value.
        val resolved = WeChatLoginConfig.requireAppId(appId)
        // Updated on every call, even when the cached API is returned.
        appContext = context.applicationContext
        val existing = api
        if (existing != null && registeredAppId == resolved) {
            return existing
        }
        val created = WXAPIFactory.createWXAPI(context.applicationContext, resolved, true)
        created.registerApp(resolved)
        api = created
        registeredAppId = resolved
        return created
    }

    fun isWeChatInstalled(context: Context, appId: String): Boolean {
        return getOrCreate(context, appId).isWXAppInstalled
    }

    fun getRegisteredApi(context: Context): IWXAPI? {
        val id = registeredAppId ?: return null
        // Returns the cached API, or rebuilds one with the last registered AppId; returns null if
        // no AppId was ever registered.
        return api ?: getOrCreate(context, id)
    }
}
