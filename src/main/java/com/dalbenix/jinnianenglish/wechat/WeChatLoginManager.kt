/*
 * Runs a WeChat OAuth login and reports the result to JS. startLogin gets the SDK instance from
 * WeChatSdkHolder, creates a random state and sends a SendAuth request. The SDK later delivers the
 * answer to onResp, which builds a JSON payload and passes it to WeChatLoginJsNotifier.
 * startLogin, onResp and the no-callback check all share pendingState and respReceived. If the
 * activity resumes while a response is still awaited and nothing arrives within one second, a
 * main-thread check reports an ERR_BAN payload instead.
 */
package com.dalbenix.jinnianenglish.wechat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import java.util.UUID
import org.json.JSONObject

/**
 * 微信登录：拉起授权、处理 [BaseResp] 并通过 [WeChatLoginJsNotifier] 回调 JS。
 */
object WeChatLoginManager : IWXAPIEventHandler {
    private const val TAG = "WeChatLoginManager"

    /**
     * Delayed checks run on the main looper, so posting the timer and removing it act on the same
     * queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the state of the request in flight; null means no login is pending. It is cleared on
     * send failure, in onResp and in the no-callback path.
     */
    @Volatile
    private var pendingState: String? = null

    /**
     * startLogin resets this to false, and either onResp or dispatchNoCallbackError sets it, so a
     * pending timer knows a result was already handled.
     */
    @Volatile
    private var respReceived = false

    /**
     * Kept so that a later schedule or a response can remove the exact Runnable posted earlier.
     */
    @Volatile
    private var noCallbackCheck: Runnable? = null

    /** 已 startLogin 但尚未收到微信 onResp */
    fun isAwaitingResp(): Boolean = pendingState != null && !respReceived

    /**
     * 从微信授权页返回应用时，若迟迟未收到回调则判定为 -6 类配置错误。
     */
    fun onActivityResumed() {
        // If no request is pending, or a response already came, nothing is scheduled.
        if (!isAwaitingResp()) return
        scheduleNoCallbackCheck()
    }

    private fun scheduleNoCallbackCheck() {
        // Cancelling first keeps at most one check queued, even when the activity resumes several
        // times.
        cancelNoCallbackCheck()
        val r = Runnable {
            // Checks again when it fires, because onResp may have arrived during the delay.
            if (pendingState == null || respReceived) return@Runnable
            dispatchNoCallbackError()
        }
        noCallbackCheck = r
        mainHandler.postDelayed(r, NO_CALLBACK_CHECK_MS)
    }

    private fun cancelNoCallbackCheck() {
        noCallbackCheck?.let { mainHandler.removeCallbacks(it) }
        noCallbackCheck = null
    }

    /**
     * 发起授权请求。
     *
     * @return 请求结果 JSON（未安装微信或拉起失败时返回失败）
     */
    fun startLogin(activity: Activity, appId: String): JSONObject {
        // Registers or reuses the SDK instance, and records the application context that the
        // signature diagnostics read later.
        val api = WeChatSdkHolder.getOrCreate(activity, appId)
        if (!api.isWXAppInstalled) {
            return JSONObject()
                .put("success", false)
                .put("code", "NOT_INSTALLED")
                .put("message", "未安装微信")
        }
        // Reset before sending so a response from an earlier attempt does not hide this one. Any
        // timer left from that attempt is cancelled too.
        respReceived = false
        cancelNoCallbackCheck()
        // A random state for each request, which comes back in the response and in the JS payload.
        val state = "jn_${UUID.randomUUID()}"
        pendingState = state
        WeChatAppSignHelper.logForOpenPlatform(activity.packageManager, activity.packageName)
        println("📲 [WeChatLoginManager] startLogin appId=$appId state=$state")
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        val sent = api.sendReq(req)
        return if (sent) {
            JSONObject()
                .put("success", true)
                .put("state", state)
        } else {
            // Clearing the state keeps isAwaitingResp false, so a later resume does not report a
            // missing callback.
            pendingState = null
            JSONObject()
                .put("success", false)
                .put("message", "拉起微信失败")
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
        println("📲 [WeChatLoginManager] onReq type=${req?.type}")
    }

    private fun resolveErrMessage(errCode: Int, errStr: String?): String {
        // A non-blank errStr from the SDK always takes priority over the built-in texts.
        if (!errStr.isNullOrBlank()) return errStr
        return when (errCode) {
            BaseResp.ErrCode.ERR_OK -> ""
            BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信登录"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "您拒绝了微信授权"
            BaseResp.ErrCode.ERR_UNSUPPORT -> "微信不支持该请求"
            BaseResp.ErrCode.ERR_BAN -> {
                // The hint shows this install's signature MD5. If no context was recorded or the
                // MD5 is blank, it shows the configured debug MD5 instead.
                val md5 = WeChatSdkHolder.applicationContext()?.let { ctx ->
                    WeChatAppSignHelper.getSignatureMd5(ctx.packageManager, ctx.packageName)
                } ?: ""
                val signHint = md5.ifBlank { WeChatLoginConfig.DEBUG_CERT_MD5 }
                "微信开放平台主「应用签名」须与本机证书一致: $signHint（备用签名需微信8.0.62+；仅填备用而主签名仍是90/95会继续-6）"
            }
            else -> "微信登录失败（错误码 $errCode）"
        }
    }

    /** 已拉起微信但无 WXEntryActivity 回调时，通过 JS 回调补一次 -6 提示。 */
    private fun dispatchNoCallbackError() {
        // Returns early if onResp has already handled the result.
        if (respReceived) return
        val state = pendingState ?: return
        // Marking the response as received and clearing the state first makes isAwaitingResp
        // false, so no further check gets scheduled.
        respReceived = true
        pendingState = null
        cancelNoCallbackCheck()
        val ctx = WeChatSdkHolder.applicationContext()
        val packageName = ctx?.packageName ?: ""
        // If no context was recorded, both the package name and the MD5 are empty strings.
        val md5 = if (ctx != null) WeChatAppSignHelper.getSignatureMd5(ctx.packageManager, packageName) else ""
        val payload = JSONObject().apply {
            put("errCode", BaseResp.ErrCode.ERR_BAN)
            put("errStr", "微信未返回授权回调")
            put(
                "message",
                "微信校验失败：开放平台包名须逐字等于 $packageName（勿填 com.dalbenix.jinnian），主签名 $md5，保存后等30分钟",
            )
            put("code", "")
            put("state", state)
            put("packageName", packageName)
            put("signatureMd5", md5)
            put("platformFillMd5", md5)
        }
        Log.w(TAG, "微信授权无回调，疑似开放平台未配置包名/签名")
        println("⚠️ [WeChatLoginManager] 微信未回调 WXEntryActivity，派发 -6 提示 pkg=$packageName md5=$md5")
        WeChatLoginJsNotifier.dispatchAuthResult(payload)
    }

    override fun onResp(resp: BaseResp?) {
        // Set first, so a check posted earlier that fires now returns without dispatching.
        respReceived = true
        cancelNoCallbackCheck()
        val authResp = resp as? SendAuth.Resp
        // A null response is reported with ERR_COMM.
        val errCode = resp?.errCode ?: BaseResp.ErrCode.ERR_COMM
        val message = resolveErrMessage(errCode, resp?.errStr)
        val payload = JSONObject().apply {
            put("errCode", errCode)
            put("errStr", resp?.errStr ?: "")
            put("message", message)
            put("code", authResp?.code ?: "")
            // Falls back to the state saved by startLogin when the response is not a SendAuth.Resp
            // or has no state. For example, a null resp with a pending "jn_…" state reports that
            // saved state.
            put("state", authResp?.state ?: pendingState ?: "")
            if (errCode == BaseResp.ErrCode.ERR_BAN) {
                WeChatSdkHolder.applicationContext()?.let { ctx ->
                    val pkg = ctx.packageName
                    val md5 = WeChatAppSignHelper.getSignatureMd5(ctx.packageManager, pkg)
                    put("packageName", pkg)
                    put("signatureMd5", md5)
                    put("platformFillMd5", md5)
                    // True when the install is signed with the configured debug certificate; the
                    // comparison ignores case.
                    put("isDebugSigning", md5.equals(WeChatLoginConfig.DEBUG_CERT_MD5, ignoreCase = true))
                    WeChatAppSignHelper.logForOpenPlatform(ctx.packageManager, pkg)
                }
            }
        }
        // Cleared only after the payload is built, because the state fallback above still reads
        // it.
        pendingState = null
        Log.i(TAG, "SendAuth.Resp errCode=$errCode errStr=${resp?.errStr} hasCode=${!authResp?.code.isNullOrBlank()}")
        println("📲 [WeChatLoginManager] SendAuth.Resp errCode=$errCode errStr=${resp?.errStr} hasCode=${!authResp?.code.isNullOrBlank()}")
        if (errCode == BaseResp.ErrCode.ERR_BAN) {
            Log.w(
                TAG,
                "ERR_BAN(-6)：请到微信开放平台填写与本安装包一致的包名与签名 MD5，详见 Logcat 标签 WeChatAppSign",
            )
            println("⚠️ [WeChatLoginManager] ERR_BAN(-6) 开放平台包名/签名须与 release 证书一致")
        }
        WeChatLoginJsNotifier.dispatchAuthResult(payload)
    }

    /**
     * One-second grace period after resume before a missing callback is reported.
     */
    private const val NO_CALLBACK_CHECK_MS = 1_000L
}
