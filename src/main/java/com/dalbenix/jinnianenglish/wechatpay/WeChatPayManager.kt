/*
 * Launches a WeChat app payment from order parameters and relays the outcome to the page. startPay
 * checks that WeChat is installed and that the order number, partnerId, prepayId and sign are
 * present. It then records the order number and sends a PayReq. onResp reads and clears that
 * number, maps the error code to a message, and hands a JSON payload to WeChatPayJsNotifier. Only
 * one pending order is held, so a second startPay before a response replaces the first.
 */
package com.dalbenix.jinnianenglish.wechatpay

import android.app.Activity
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import org.json.JSONObject

/**
 * 微信 App 原生支付拉起与回调处理
 */
object WeChatPayManager : IWXAPIEventHandler {
    private const val TAG = "WeChatPayManager"

    /**
     * Set just before sendReq and cleared on send failure or on the next response, so the result
     * payload can name its order.
     */
    @Volatile
    private var pendingOutTradeNo: String? = null

    /**
     * 拉起微信支付
     * @param payParams 支付参数（outTradeNo/appId/partnerId/prepayId/packageValue/nonceStr/timeStamp/sign）
     */
    fun startPay(activity: Activity, appId: String, payParams: JSONObject): JSONObject {
        val api = WeChatSdkHolder.getOrCreate(activity, WeChatPayConfig.requireAppId(appId))
        if (!api.isWXAppInstalled) {
            return JSONObject()
                .put("success", false)
                .put("code", "NOT_INSTALLED")
                .put("message", "未安装微信")
        }

        val outTradeNo = payParams.optString("outTradeNo").trim()
        if (outTradeNo.isEmpty()) {
            return JSONObject().put("success", false).put("message", "缺少订单号")
        }

        val req = PayReq()
        // A non-blank appId from the payment parameters wins; otherwise the validated argument is
        // used.
        req.appId = payParams.optString("appId").ifBlank { WeChatPayConfig.requireAppId(appId) }
        req.partnerId = payParams.optString("partnerId")
        req.prepayId = payParams.optString("prepayId")
        // The Sign=WXPay fallback applies only when the key is missing.
        req.packageValue = payParams.optString("packageValue", "Sign=WXPay")
        req.nonceStr = payParams.optString("nonceStr")
        req.timeStamp = payParams.optString("timeStamp")
        req.sign = payParams.optString("sign")

        // This check runs before pendingOutTradeNo is set, so a rejected request leaves no order
        // recorded.
        if (req.partnerId.isNullOrBlank() || req.prepayId.isNullOrBlank() || req.sign.isNullOrBlank()) {
            return JSONObject().put("success", false).put("message", "支付参数不完整")
        }

        pendingOutTradeNo = outTradeNo
        println("💳 [WeChatPayManager] startPay outTradeNo=$outTradeNo")

        val ok = api.sendReq(req)
        if (!ok) {
            pendingOutTradeNo = null
            return JSONObject().put("success", false).put("message", "拉起微信支付失败")
        }
        return JSONObject().put("success", true).put("outTradeNo", outTradeNo)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        val payResp = resp as? PayResp
        // A null response is treated as ERR_COMM, so the page still receives a failure payload.
        val errCode = resp?.errCode ?: BaseResp.ErrCode.ERR_COMM
        val outTradeNo = pendingOutTradeNo.orEmpty()
        pendingOutTradeNo = null

        // Known codes get fixed messages; other codes use errStr when it is non-blank. For
        // example, errCode -5 with an empty errStr gives "支付失败（错误码 -5）".
        val message = when (errCode) {
            BaseResp.ErrCode.ERR_OK -> "支付成功"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消支付"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "支付被拒绝"
            else -> resp?.errStr?.takeIf { it.isNotBlank() } ?: "支付失败（错误码 $errCode）"
        }

        val payload = JSONObject().apply {
            put("errCode", errCode)
            put("errStr", resp?.errStr.orEmpty())
            put("message", message)
            put("outTradeNo", outTradeNo)
            // returnKey is empty when the response isn't a PayResp.
            put("returnKey", payResp?.returnKey.orEmpty())
        }

        Log.i(TAG, "PayResp errCode=$errCode outTradeNo=$outTradeNo")
        println("💳 [WeChatPayManager] PayResp errCode=$errCode outTradeNo=$outTradeNo")

        WeChatPayJsNotifier.dispatchPayResult(payload)
    }
}
