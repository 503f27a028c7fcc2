/*
 * Computes the MD5 of the installed package's first signing certificate and logs it next to the
 * configured release, debug and filing values, so the signature registered with the WeChat
 * platform can be checked. Failures and missing signatures yield an empty string, which matches
 * neither configured value.
 */
package com.dalbenix.jinnianenglish.wechat

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/** 读取本机安装包签名 MD5，用于比对微信开放平台配置 */
object WeChatAppSignHelper {

    private const val TAG = "WeChatAppSign"

    fun getSignatureMd5(packageManager: PackageManager, packageName: String): String {
        return try {
            // From API 28 the signing info is read; older releases fall back to the deprecated
            // signatures field.
            val signatureBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                val signers = signingInfo?.apkContentsSigners
                // This return leaves the whole method with an empty string, not just this branch.
                if (signers.isNullOrEmpty()) return ""
                signers[0].toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                val sigs = info.signatures
                if (sigs.isNullOrEmpty()) return ""
                sigs[0].toByteArray()
            }

            // Each digest byte is formatted as two lowercase hex digits, so 16 bytes give a
            // 32-character string; a byte of -1 prints as ff.
            MessageDigest.getInstance("MD5")
                .digest(signatureBytes)
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "读取签名失败", e)
            ""
        }
    }

    /** 控制台输出微信开放平台配置参考信息 */
    fun logForOpenPlatform(packageManager: PackageManager, packageName: String) {
        val md5 = getSignatureMd5(packageManager, packageName)
        // Matching ignores case, so an uppercase configured value still matches the lowercase
        // digest.
        val isRelease = md5.equals(WeChatLoginConfig.WECHAT_CERT_MD5, ignoreCase = true)
        val isDebug = md5.equals(WeChatLoginConfig.DEBUG_CERT_MD5, ignoreCase = true)
        Log.i(
            TAG,
            buildString {
                append("包名:").append(packageName)
                append(" | 本机证书MD5:").append(md5)
                append(" | 开放平台主应用签名应填:").append(md5)
                append(" | release证书:").append(WeChatLoginConfig.WECHAT_CERT_MD5)
                append("(匹配:").append(isRelease).append(")")
                append(" | debug匹配:").append(isDebug)
                append(" | 备案文件MD5勿填微信:").append(WeChatLoginConfig.ICP_APK_FILE_MD5)
                append(" | 备用签名需微信8.0.62+")
            },
        )
    }
}
