/*
 * Drives the WeChat login and pay bridges, their singleton managers and the two entry activities
 * under Robolectric. It reads what the page would receive by parsing the JSON object inlined in
 * the last script evaluated in MainActivity's WebView. The managers and the SDK holder keep their
 * fields across tests, so the holder's API and app id are cleared before each test. Pending
 * manager state is written in by reflection. Responses are handed to the managers, or to an entry
 * activity, and each ends in a script for the page.
 */
package com.dalbenix.jinnianenglish

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.dalbenix.jinnianenglish.wechat.WeChatLoginBridge
import com.dalbenix.jinnianenglish.wechat.WeChatLoginManager
import com.dalbenix.jinnianenglish.wechat.WeChatSdkHolder
import com.dalbenix.jinnianenglish.wechatpay.WeChatPayBridge
import com.dalbenix.jinnianenglish.wechatpay.WeChatPayManager
import com.dalbenix.jinnianenglish.wxapi.WXEntryActivity
import com.dalbenix.jinnianenglish.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/**
 * The WeChat app is absent here, so the real OpenSDK answers "not installed" and sends nothing.
 * Where a job needs a request that WeChat would have received, the manager is put into the state
 * that a sent request leaves (setField), and the response is handed to it as WeChat would.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatTest {

    /**
     * Serves both as the app id given to the bridges and as the URL scheme of the WeChat callback
     * intents.
     */
    private val appId = "wx5f0c8e1a2b3d4c6e"

    /**
     * The holder is a process-wide singleton, so clearing it keeps one test's registration from
     * reaching the next. The entry-activity checks that expect an immediate finish depend on this.
     */
    @Before
    fun noRegisteredApi() {
        setField(WeChatSdkHolder, "api", null)
        setField(WeChatSdkHolder, "registeredAppId", null)
    }

    /**
     * Writes a private field of the singleton by reflection; getDeclaredField looks only in that
     * class, and an unknown name throws and fails the test.
     */
    private fun setField(target: Any, name: String, value: Any?) {
        val field = target.javaClass.getDeclaredField(name)
        field.isAccessible = true
        field.set(target, value)
    }

    /** The payload object inlined in the last script the page was given. */
    private fun pagePayload(activity: MainActivity): JSONObject {
        // Runs the main looper first so that a script posted to it has been evaluated. The payload
        // is the text between var p= and the first ;if( after it.
        idleMain()
        val script = shadowOf(webViewOf(activity)).lastEvaluatedJavascript
        return JSONObject(script.substringAfter("var p=").substringBefore(";if("))
    }

    /**
     * A login response carrying the fixed state jn_state, so payloads can be checked for the state
     * echoed back.
     */
    private fun authResp(errCode: Int, code: String? = null) = SendAuth.Resp().apply {
        this.errCode = errCode
        this.code = code
        state = "jn_state"
    }

    @Test
    fun weChatLogin() {
        val activity = startMainActivity()
        val login = bridgeOf(activity, "WeChatLoginBridge") as WeChatLoginBridge

        // Without WeChat installed nothing is sent: a blank app id gets the message asking for
        // app-config, a login start returns NOT_INSTALLED, and the manager is not left awaiting a
        // response.
        assertFalse(JSONObject(login.isWeChatInstalled(appId)).getBoolean("installed"))
        assertEquals("未配置微信 AppID，请先拉取服务端 app-config", JSONObject(login.isWeChatInstalled(" ")).getString("message"))
        assertEquals("NOT_INSTALLED", JSONObject(login.startWeChatLogin("s", appId)).getString("code"))
        assertFalse(WeChatLoginManager.isAwaitingResp())

        // WeChat's auth response reaches the page.
        WeChatLoginManager.onResp(authResp(BaseResp.ErrCode.ERR_OK, "AUTH_CODE"))
        // A successful response with a code reaches the page as errCode 0 with the code, the state
        // and an empty message.
        val ok = pagePayload(activity)
        assertEquals(0, ok.getInt("errCode"))
        assertEquals("AUTH_CODE", ok.getString("code"))
        assertEquals("jn_state", ok.getString("state"))
        assertEquals("", ok.getString("message"))
    }

    @Test
    fun loginResultMessages() {
        val activity = startMainActivity()
        // User cancel maps to a fixed message; a ban reports errCode -6 with signing guidance and
        // the package name; for a denied login, the response's errStr is passed through as the
        // message.
        WeChatLoginManager.onResp(authResp(BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals("已取消微信登录", pagePayload(activity).getString("message"))

        WeChatLoginManager.onResp(authResp(BaseResp.ErrCode.ERR_BAN))
        val banned = pagePayload(activity)
        assertEquals(-6, banned.getInt("errCode"))
        assertTrue(banned.getString("message").startsWith("微信开放平台主「应用签名」须与本机证书一致"))
        assertEquals("com.dalbenix.jinnianenglish", banned.getString("packageName"))

        WeChatLoginManager.onResp(authResp(BaseResp.ErrCode.ERR_AUTH_DENIED).apply { errStr = "denied by user" })
        assertEquals("denied by user", pagePayload(activity).getString("message"))
    }

    @Test
    fun signatureMd5Report() {
        val activity = startMainActivity()
        // The package gets a signing certificate made of these bytes. The expected value is their
        // MD5 as lowercase two-digit hex, so the report must hash exactly the certificate bytes.
        val certificate = byteArrayOf(48, -126, 1, 10, 2, 1, 0)
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        val expected = MessageDigest.getInstance("MD5").digest(certificate).joinToString("") { "%02x".format(it) }

        val report = JSONObject((bridgeOf(activity, "WeChatLoginBridge") as WeChatLoginBridge).getAppSignatureMd5())
        assertEquals("com.dalbenix.jinnianenglish", report.getString("packageName"))
        assertEquals(expected, report.getString("md5"))
        // This certificate counts as neither the release signing nor the debug signing.
        assertFalse(report.getBoolean("isReleaseSigning"))
        assertFalse(report.getBoolean("isDebugSigning"))
    }

    @Test
    fun missingCallbackReportedAfterResume() {
        // Kept as a controller so the test can pause and resume the same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        val activity = controller.get()
        // A login that WeChat was asked for: its state is pending and no response has come.
        setField(WeChatLoginManager, "respReceived", false)
        setField(WeChatLoginManager, "pendingState", "jn_pending")
        // Resuming with a pending state and no response schedules a check. idleMain(1000) moves
        // the clock on so the check runs, and the page then gets errCode -6, the no-callback
        // errStr and the pending state.
        controller.pause().resume()
        idleMain(1000)
        val missing = pagePayload(activity)
        assertEquals(-6, missing.getInt("errCode"))
        assertEquals("微信未返回授权回调", missing.getString("errStr"))
        assertEquals("jn_pending", missing.getString("state"))

        // A response within the check delay cancels the report.
        setField(WeChatLoginManager, "respReceived", false)
        setField(WeChatLoginManager, "pendingState", "jn_pending")
        controller.pause().resume()
        // The response arrives before the clock moves, so after the same 1000 ms the last script
        // still carries its code, not a missing-callback report.
        WeChatLoginManager.onResp(authResp(BaseResp.ErrCode.ERR_OK, "LATE_BUT_IN_TIME"))
        idleMain(1000)
        assertEquals("LATE_BUT_IN_TIME", pagePayload(activity).getString("code"))
    }

    @Test
    fun wxEntryActivityRelaysOrFinishes() {
        // No registered API and no scheme: finishes at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).create().get().isFinishing)

        val activity = startMainActivity()
        // With a page open, an entry activity started from a callback URI in the app-id scheme
        // registers that app id. It relays the response it gets to the page and then finishes.
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("$appId://oauth?code=X&state=jn_state"))
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, callback).create().get()
        assertEquals(appId, WeChatSdkHolder.getRegisteredAppId())
        entry.onResp(authResp(BaseResp.ErrCode.ERR_OK, "FROM_ENTRY"))
        assertTrue(entry.isFinishing)
        assertEquals("FROM_ENTRY", pagePayload(activity).getString("code"))
    }

    @Test
    fun weChatSchemeIntentForwardedToEntryActivity() {
        val callback = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setData(Uri.parse("$appId://oauth?code=Y&state=jn_state"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, callback).setup().get()
        // MainActivity hands a WeChat-scheme launch on to WXEntryActivity with the same data; the
        // shadow records that start.
        val forwarded = shadowOf(activity).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, forwarded.component!!.className)
        assertEquals(callback.data, forwarded.data)
    }

    @Test
    fun weChatPay() {
        val activity = startMainActivity()
        val pay = bridgeOf(activity, "WeChatPayBridge") as WeChatPayBridge
        // Pay parameters as a JSON string, in the form startWeChatPay takes.
        val params = JSONObject().put("outTradeNo", "JN202612120001").put("partnerId", "1900000109")
            .put("prepayId", "wx201410272009395522657a690389285100").put("sign", "C380BEC2BFD727A4B6845133519F3AD6").toString()

        assertFalse(JSONObject(pay.isWeChatInstalled(appId)).getBoolean("installed"))
        assertEquals("NOT_INSTALLED", JSONObject(pay.startWeChatPay(params, appId)).getString("code"))
        // An empty app id fails with the message asking for pay/config, and malformed JSON also
        // fails with a non-blank message.
        val noAppId = JSONObject(pay.startWeChatPay(params, ""))
        assertFalse(noAppId.getBoolean("success"))
        assertEquals("未配置微信 AppID，请先拉取服务端 pay/config", noAppId.getString("message"))
        val malformed = JSONObject(pay.startWeChatPay("{outTradeNo:", appId))
        assertFalse(malformed.getBoolean("success"))
        assertTrue(malformed.getString("message").isNotBlank())
    }

    @Test
    fun payResultsReachPage() {
        val activity = startMainActivity()
        // An order WeChat was asked to pay: its number is pending, and is reported once.
        setField(WeChatPayManager, "pendingOutTradeNo", "JN202612120001")
        // Success reports the pending order number; the next response carries an empty one, so the
        // number is reported once and then cleared.
        WeChatPayManager.onResp(PayResp().apply { errCode = 0 })
        val paid = pagePayload(activity)
        assertEquals(0, paid.getInt("errCode"))
        assertEquals("支付成功", paid.getString("message"))
        assertEquals("JN202612120001", paid.getString("outTradeNo"))

        WeChatPayManager.onResp(PayResp().apply { errCode = -2 })
        val cancelled = pagePayload(activity)
        assertEquals("已取消支付", cancelled.getString("message"))
        assertEquals("", cancelled.getString("outTradeNo"))
        // -2 and -4 have fixed messages, and -1 gets a failure message that includes the code.
        WeChatPayManager.onResp(PayResp().apply { errCode = -4 })
        assertEquals("支付被拒绝", pagePayload(activity).getString("message"))
        WeChatPayManager.onResp(PayResp().apply { errCode = -1 })
        assertEquals("支付失败（错误码 -1）", pagePayload(activity).getString("message"))
    }

    @Test
    fun wxPayEntryActivityRelaysOrFinishes() {
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get().isFinishing)

        val activity = startMainActivity()
        (bridgeOf(activity, "WeChatPayBridge") as WeChatPayBridge).isWeChatInstalled(appId)
        // The isWeChatInstalled call just before leaves an API registered, so unlike the first
        // creation this entry activity stays open. It stays until it handles a response, relays
        // the success to the page and finishes.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        assertFalse(entry.isFinishing)
        entry.onResp(PayResp().apply { errCode = 0 })
        assertTrue(entry.isFinishing)
        assertEquals("支付成功", pagePayload(activity).getString("message"))
    }
}
