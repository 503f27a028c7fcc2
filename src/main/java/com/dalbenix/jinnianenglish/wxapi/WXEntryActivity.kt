/*
 * Handles login callbacks arriving from WeChat. It takes the IWXAPI registered in WeChatSdkHolder,
 * or rebuilds one from the callback URI's scheme when none is registered. It then hands the intent
 * to that API with this activity as the event handler. The SDK answers through onReq or onResp,
 * and each of those forwards the object to WeChatLoginManager and then finishes the activity.
 */
package com.dalbenix.jinnianenglish.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dalbenix.jinnianenglish.wechat.WeChatLoginManager
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import org.json.JSONException

/**
 * 微信登录回调 Activity，回调交给 WeChatLoginManager 处理。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Assigned only in onCreate, once a non-null API has been found, and before any handleIntent
     * call.
     */
    private lateinit var api: IWXAPI

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("📲 [WXEntryActivity] onCreate action=${intent?.action} data=${intent?.data}")

        var registeredApi = WeChatSdkHolder.getRegisteredApi(this)
        if (registeredApi == null) {
            // API 未注册时，尝试用回调 intent 的 scheme 重新创建
            val scheme = intent?.data?.scheme?.trim().orEmpty()
            // A blank or missing scheme skips recovery, so registeredApi stays null and the check
            // below finishes the activity.
            if (scheme.isNotBlank()) {
                registeredApi = WeChatSdkHolder.getOrCreate(this, scheme)
                Log.w(TAG, "WeChat API 未预热，已从 scheme 恢复: $scheme")
                println("⚠️ [WXEntryActivity] API 从 scheme 恢复: $scheme")
            }
        }
        // This covers both a blank scheme and getOrCreate yielding null; returning right after
        // finish leaves api unassigned and skips handleIntent.
        if (registeredApi == null) {
            Log.e(TAG, "无法处理微信回调：IWXAPI 未注册")
            println("❌ [WXEntryActivity] 无法处理回调：IWXAPI 未注册")
            finish()
            return
        }
        api = registeredApi
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this callback rather than the
        // one that first launched the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: com.tencent.mm.opensdk.modelbase.BaseReq?) {
        WeChatLoginManager.onReq(req)
        finish()
    }

    @Throws(JSONException::class)
    override fun onResp(resp: com.tencent.mm.opensdk.modelbase.BaseResp?) {
        // The result is forwarded before finish, so the manager receives it even though this
        // activity closes right after.
        WeChatLoginManager.onResp(resp)
        finish()
    }
}
