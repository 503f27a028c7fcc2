/*
 * Handles payment result callbacks from WeChat. It needs an IWXAPI already registered in
 * WeChatSdkHolder and, unlike the login entry, does not rebuild one from the intent scheme. The
 * intent goes to that API with this activity as handler, and the resulting onReq or onResp is
 * passed to WeChatPayManager before the activity finishes.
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
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import com.dalbenix.jinnianenglish.wechatpay.WeChatPayManager
import org.json.JSONException

/**
 * 微信支付结果回调 Activity，结果透传给 WeChatPayManager。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("💳 [WXPayEntryActivity] onCreate")
        // The return inside run exits onCreate, so when nothing is registered api stays unassigned
        // and handleIntent never runs.
        api = WeChatSdkHolder.getRegisteredApi(this) ?: run {
            Log.e(TAG, "无法处理微信支付回调：IWXAPI 未注册")
            println("❌ [WXPayEntryActivity] 无法处理回调：IWXAPI 未注册")
            finish()
            return
        }
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent reflects this payment callback.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        WeChatPayManager.onReq(req)
        finish()
    }

    @Throws(JSONException::class)
    override fun onResp(resp: BaseResp?) {
        // The payment result is forwarded unchanged; closing the activity afterwards keeps it open
        // only for a single callback.
        WeChatPayManager.onResp(resp)
        finish()
    }
}
