/*
 * Lets a page inside a WebView ask the app to open a notification attachment, then posts the
 * outcome back to that page. A JavaScript interface receives JSON messages and queues each valid
 * open request on one background thread. That thread loads the file into a per-notification cache
 * folder, either by HTTP download or by decoding a data URL. It then offers the file to other apps
 * through a FileProvider chooser and sends a result message back through evaluateJavascript on the
 * UI thread. register has to run before the page loads and injectJavascriptBridge after it, so the
 * shim finds the interface; destroy ends all pending work.
 */
package com.dalbenix.jinnianenglish

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebView

import androidx.core.content.FileProvider

import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * One instance serves the single WebView it is given, and it keeps its worker thread until destroy
 * is called.
 */
class NotificationAttachmentBridge(
    private val context: Context,
    private val webView: WebView
) {

    /**
     * A single worker runs requests one at a time in arrival order, so two requests for the same
     * cached file never write to it together.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun register() {
        // The name must match the one the injected scripts look up on window, and the interface is
        // only visible to pages loaded after this call.
        webView.addJavascriptInterface(JsBridge(), "AndroidAttachmentBridge")
    }

    fun injectJavascriptBridge() {
        // Wraps window.ReactNativeWebView.postMessage so page code written for that API reaches
        // this bridge. The flag stops a second injection from wrapping the wrapper, and the
        // original function is still used when the native interface is absent.
        val script = """
            (function(){
                try {
                    if (!window.ReactNativeWebView) {
                        window.ReactNativeWebView = {};
                    }
                    if (!window.ReactNativeWebView.__attachmentShimInstalled) {
                        const originalPostMessage = window.ReactNativeWebView.postMessage;
                        window.ReactNativeWebView.postMessage = function(message) {
                            if (window.AndroidAttachmentBridge && window.AndroidAttachmentBridge.postMessage) {
                                window.AndroidAttachmentBridge.postMessage(String(message));
                            } else if (typeof originalPostMessage === 'function') {
                                originalPostMessage(message);
                            }
                        };
                        window.ReactNativeWebView.__attachmentShimInstalled = true;
                    }
                } catch (error) {
                    console.warn('[attachmentBridge] Failed to install native shim', error);
                }
            })();
        """.trimIndent()
        // evaluateJavascript must be called on the WebView's UI thread, so callers should invoke
        // this from the main thread.
        webView.evaluateJavascript(script, null)
    }

    fun destroy() {
        // Interrupts any download in progress and drops queued requests, whose results are never
        // sent. Later messages fail in execute, and that error is printed by handleMessage's
        // catch.
        executor.shutdownNow()
    }

    /**
     * Only the annotated method is reachable from JavaScript, which keeps the outer class's other
     * methods out of the page's reach.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String?) {
            // This runs on a WebView background thread, not the UI thread, so handleMessage only
            // parses the message and queues the work.
            handleMessage(message)
        }
    }

    private fun handleMessage(raw: String?) {
        // Null or blank messages are ignored, and no reply is sent.
        if (raw.isNullOrBlank()) return
        try {
            // Malformed JSON throws here and lands in the catch below; no result is posted,
            // because no requestId is known yet.
            val json = JSONObject(raw)
            // Any type other than the single one handled is ignored without a reply.
            when (json.optString("type")) {
                "NOTIFICATION_ATTACHMENT_OPEN" -> {
                    val payload = json.optJSONObject("payload") ?: return
                    // Missing ids come back as empty strings; processRequest drops such requests.
                    val requestId = json.optString("requestId")
                    val notificationId = payload.optString("notificationId")
                    val attachmentId = payload.optString("attachmentId")
                    val name = payload.optString("name")
                    val mimeType = payload.optString("mimeType", "application/octet-stream")
                    val size = payload.optLong("size", 0)
                    val source = payload.optJSONObject("source")
                    // A JSON null counts as missing, not as the text "null".
                    val sourceUrl = source?.takeUnless { it.isNull("url") }?.optString("url")
                    val dataUrl = source?.takeUnless { it.isNull("dataUrl") }?.optString("dataUrl")
                    val request = AttachmentRequest(
                        requestId = requestId,
                        notificationId = notificationId,
                        attachmentId = attachmentId,
                        name = name,
                        mimeType = mimeType,
                        size = size,
                        sourceUrl = sourceUrl,
                        dataUrl = dataUrl
                    )
                    // Network and disk work leaves the WebView's thread here; all replies come
                    // later through sendResult.
                    executor.execute { processRequest(request) }
                }
            }
        } catch (error: Exception) {
            // A failure while parsing is only printed, so the page gets no answer for this
            // message.
            error.printStackTrace()
        }
    }

    /**
     * Turns one request into exactly one result message, unless an id is blank. With a blank id
     * nothing is sent, since the page matches replies by requestId and attachmentId. Statuses:
     * FAILED if no usable file or any exception, NO_APP if no activity was found, and SUCCESS
     * otherwise.
     */
    private fun processRequest(request: AttachmentRequest) {
        if (request.requestId.isBlank() || request.attachmentId.isBlank()) {
            return
        }
        try {
            // Exceptions from URL parsing, the connection cast, I/O, Base64 decoding or
            // FileProvider all reach the catch below and become FAILED with the exception text.
            val file = obtainLocalFile(request)
            if (file == null) {
                sendResult(request, status = "FAILED", message = "附件不可用")
                return
            }
            val opened = openFileWithIntent(file, request.mimeType)
            if (opened) {
                sendResult(request, status = "SUCCESS", message = null)
            } else {
                sendResult(request, status = "NO_APP", message = "未检测到可打开此文件的应用")
            }
        } catch (error: Exception) {
            sendResult(request, status = "FAILED", message = error.message ?: "附件处理失败")
        }
    }

    /**
     * Files are cached as cacheDir/notification_attachments/<notificationId>/<name><extension>.
     * For example, notificationId "n1", name "report" and mimeType "application/pdf" give
     * .../n1/report.pdf. Returns null when the path check fails or nothing non-empty could be
     * written.
     */
    private fun obtainLocalFile(request: AttachmentRequest): File? {
        val baseDir = File(context.cacheDir, "notification_attachments")
        val cacheDir = File(baseDir, request.notificationId)
        // A notificationId such as "../x" resolves outside the base folder and is rejected. A
        // blank one resolves to the base folder itself, which allowSame accepts, so the files go
        // directly there.
        if (!isWithin(baseDir, cacheDir, allowSame = true)) {
            return null
        }
        if (!cacheDir.exists()) {
            // The mkdirs result is not checked; if it fails, opening the output stream later
            // throws and the request ends as FAILED.
            cacheDir.mkdirs()
        }
        val sanitizedName = sanitizeFileName(request.name.ifBlank { request.attachmentId })
        val extension = guessExtension(request.name, request.mimeType)
        val fileName = "$sanitizedName$extension"
        val destination = File(cacheDir, fileName)
        // sanitizeFileName removes separators, but a name of ".." survives it. It has a dot, so no
        // extension is added, and it resolves to the base folder; allowSame=false rejects that.
        if (!isWithin(cacheDir, destination, allowSame = false)) {
            return null
        }
        // Any existing non-empty file is reused without fetching again. The cache key is only
        // notificationId plus name, so a changed source with the same name is not downloaded
        // again.
        if (destination.exists() && destination.length() > 0) {
            return destination
        }
        val sourceUrl = request.sourceUrl
        // sourceUrl takes priority, and dataUrl is only consulted when sourceUrl is null or blank.
        if (sourceUrl.isNullOrBlank()) {
            val dataUrl = request.dataUrl
            if (!dataUrl.isNullOrBlank()) {
                writeFromDataUrl(dataUrl, destination)
                if (destination.exists() && destination.length() > 0) {
                    return destination
                }
            }
            return null
        }
        if (sourceUrl.startsWith("data:", ignoreCase = true)) {
            writeFromDataUrl(sourceUrl, destination)
        } else {
            downloadFromUrl(sourceUrl, destination)
        }
        // An empty result counts as unavailable, which matches the zero-length test used for cache
        // hits above.
        return if (destination.exists() && destination.length() > 0) destination else null
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Appending the
     * separator keeps "/a/bc" from counting as inside "/a/b".
     */
    private fun isWithin(base: File, file: File, allowSame: Boolean): Boolean {
        val basePath = base.canonicalPath
        val path = file.canonicalPath
        if (path == basePath) return allowSame
        return path.startsWith(basePath + File.separator)
    }

    /**
     * Uses 15-second connect and read timeouts. A URL whose connection is not an HttpURLConnection
     * makes the cast throw ClassCastException, which is reported as FAILED.
     */
    private fun downloadFromUrl(urlString: String, target: File) {
        val url = URL(urlString)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 15000
            instanceFollowRedirects = true
        }
        try {
            // For an error HTTP status, getting inputStream throws IOException, so the catch below
            // removes the target and rethrows.
            connection.inputStream.use { input ->
                BufferedInputStream(input).use { buffered ->
                    target.outputStream().use { output ->
                        buffered.copyTo(output)
                    }
                }
            }
        } catch (error: Exception) {
            // A partial file would later be taken from the cache as complete.
            target.delete()
            throw error
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect()
        }
    }

    /**
     * Decodes everything after the first comma as Base64 and ignores the media type, for example
     * data:text/plain;base64,<payload>. Without a comma nothing is written, so the caller returns
     * null. Invalid Base64 throws IllegalArgumentException.
     */
    private fun writeFromDataUrl(dataUrl: String, target: File) {
        val commaIndex = dataUrl.indexOf(',')
        if (commaIndex == -1) return
        val base64 = dataUrl.substring(commaIndex + 1)
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // The whole decoded payload is held in memory before it is written.
        target.outputStream().use { it.write(bytes) }
    }

    private fun openFileWithIntent(file: File, mimeType: String?): Boolean {
        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val resolvedMime = mimeType?.ifBlank { null } ?: getMimeTypeFromFile(file) ?: "*/*"
        val baseIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, resolvedMime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val chooserIntent = Intent.createChooser(baseIntent, "选择打开方式")
        // These are extra entries in the chooser alongside the apps that can view the file; the
        // array is empty when neither target app is usable.
        val shareIntents = buildShareIntents(uri, resolvedMime)
        if (shareIntents.isNotEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents)
            // Read access is granted to each listed package directly, in addition to the flag on
            // each share intent.
            grantUriPermissionsForShareIntents(uri, shareIntents)
        }

        // Only ActivityNotFoundException maps to NO_APP; any other exception from startActivity
        // reaches processRequest as FAILED.
        return try {
            context.startActivity(chooserIntent)
            true
        } catch (error: ActivityNotFoundException) {
            false
        }
    }
    
    private fun tryOpenWithPreferredPackages(uri: Uri, mimeType: String): Boolean {
        val brand = Build.BRAND?.lowercase() ?: ""
        val model = Build.MODEL?.lowercase() ?: ""
        
        // 根据设备品牌尝试优先的文件管理器或浏览器
        val preferredPackages = mutableListOf<String>()
        
        when {
            brand.contains("huawei") || brand.contains("honor") -> {
                preferredPackages.addAll(listOf(
                    "com.huawei.browser",
                    "com.huawei.filemanager",
                    "com.huawei.hidisk"
                ))
            }
            brand.contains("xiaomi") || brand.contains("redmi") || model.contains("mi") -> {
                preferredPackages.addAll(listOf(
                    "com.android.browser",
                    "com.mi.android.globalFileexplorer",
                    "com.miui.securitycenter"
                ))
            }
            brand.contains("oppo") || brand.contains("realme") -> {
                preferredPackages.addAll(listOf(
                    "com.oppo.browser",
                    "com.coloros.filemanager"
                ))
            }
            brand.contains("vivo") -> {
                preferredPackages.addAll(listOf(
                    "com.vivo.browser",
                    "com.vivo.filemanager"
                ))
            }
            brand.contains("samsung") -> {
                preferredPackages.addAll(listOf(
                    "com.sec.android.app.sbrowser",
                    "com.sec.android.app.myfiles"
                ))
            }
            brand.contains("oneplus") -> {
                preferredPackages.addAll(listOf(
                    "com.heytap.browser",
                    "com.oneplus.filemanager"
                ))
            }
        }
        
        // 通用浏览器
        preferredPackages.addAll(listOf(
            "com.android.chrome",
            "org.mozilla.firefox",
            "com.microsoft.emmx"
        ))
        
        // 尝试每个包名
        for (pkg in preferredPackages) {
            if (pkg.isNotBlank()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, mimeType)
                        setPackage(pkg)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    // 尝试下一个
                }
            }
        }
        
        return false
    }

    /**
     * Order is fixed: the first messaging target, then the second. Each is included only if its
     * package is installed and its activity resolves.
     */
    private fun buildShareIntents(uri: Uri, mimeType: String): Array<Intent> {
        val intents = mutableListOf<Intent>()
        val weChatIntent = createWeChatIntent(uri, mimeType)
        if (weChatIntent != null) {
            intents.add(weChatIntent)
        }
        val qqIntent = createQQIntent(uri, mimeType)
        if (qqIntent != null) {
            intents.add(qqIntent)
        }
        return intents.toTypedArray()
    }

    private fun grantUriPermissionsForShareIntents(uri: Uri, intents: Array<Intent>) {
        intents.forEach { intent ->
            val pkg = intent.getPackage() ?: intent.component?.packageName
            if (!pkg.isNullOrBlank()) {
                try {
                    context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (error: SecurityException) {
                    error.printStackTrace()
                }
            }
        }
    }

    private fun grantUriPermissionsForIntentTargets(uri: Uri, baseIntent: Intent) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val resolveInfos = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)
        resolveInfos.forEach { info ->
            val activityInfo = info.activityInfo ?: return@forEach
            val pkg = activityInfo.packageName ?: return@forEach
            try {
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (error: SecurityException) {
                Log.w("AttachmentBridge", "grantUriPermission failed for $pkg", error)
            }
        }
    }

    /**
     * Builds an explicit ACTION_SEND to a fixed activity of one messaging app, passing the URI as
     * both ClipData and EXTRA_STREAM. Returns null if the package is absent or the activity does
     * not resolve.
     */
    private fun createWeChatIntent(uri: Uri, mimeType: String): Intent? {
        if (!isAppInstalled("com.tencent.mm")) return null
        val intent = Intent(Intent.ACTION_SEND).apply {
            component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            `package` = "com.tencent.mm"
            type = mimeType
            clipData = ClipData.newUri(context.contentResolver, "附件", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra("Kdescription", "来自浣熊英语的通知附件")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val resolve = try {
            context.packageManager.resolveActivity(intent, 0)
        } catch (error: Exception) {
            null
        }
        return if (resolve != null) intent else null
    }

    /**
     * Same shape as createWeChatIntent for a second messaging app, except that the caption goes in
     * EXTRA_TEXT.
     */
    private fun createQQIntent(uri: Uri, mimeType: String): Intent? {
        if (!isAppInstalled("com.tencent.mobileqq")) return null
        val intent = Intent(Intent.ACTION_SEND).apply {
            component = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            `package` = "com.tencent.mobileqq"
            type = mimeType
            clipData = ClipData.newUri(context.contentResolver, "附件", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "来自浣熊英语的通知附件")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val resolve = try {
            context.packageManager.resolveActivity(intent, 0)
        } catch (error: Exception) {
            null
        }
        return if (resolve != null) intent else null
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent or not visible to
     * this app; any exception counts as not installed.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Gives null when no extension is found in the name or the extension has no known MIME type.
     */
    private fun getMimeTypeFromFile(file: File): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        if (extension.isNullOrBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    }

    /**
     * Replaces every other character with an underscore, so "期末 试卷.pdf" becomes "期末_试卷.pdf" and
     * "a/b" becomes "a_b"; dots are kept.
     */
    private fun sanitizeFileName(name: String): String {
        // Letters and digits of any script are kept, so different Chinese names stay different.
        return name.replace("[^\\p{L}\\p{N}._-]".toRegex(), "_")
    }

    /**
     * Any dot in the name suppresses the suffix, so "v1.2 notes" gets none. A blank name, for
     * which the file is named after attachmentId, gets the suffix from the MIME type, such as
     * "application/pdf" giving ".pdf". An unknown type gives "".
     */
    private fun guessExtension(name: String, mimeType: String?): String {
        if (name.contains('.')) {
            return ""
        }
        val extension = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        return if (extension == null) "" else ".$extension"
    }

    /**
     * Sends {type, requestId, payload:{status, attachmentId, message}}, and message is left out
     * when it is null, as on SUCCESS.
     */
    private fun sendResult(request: AttachmentRequest, status: String, message: String?) {
        val json = JSONObject().apply {
            put("type", "NOTIFICATION_ATTACHMENT_RESULT")
            put("requestId", request.requestId)
            put("payload", JSONObject().apply {
                put("status", status)
                put("attachmentId", request.attachmentId)
                if (message != null) {
                    put("message", message)
                }
            })
        }
        dispatchToWebView(json)
    }

    private fun dispatchToWebView(json: JSONObject) {
        val jsonString = json.toString()
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives a string to parse. It is posted with target origin "*" to the window and to
        // each direct child frame.
        val script = """
            (function(){
                try {
                    const message = ${JSONObject.quote(jsonString)};
                    function post(target) {
                        try {
                            if (target && target.postMessage) {
                                target.postMessage(message, '*');
                            }
                        } catch (error) {
                            console.warn('[attachmentBridge] postMessage to frame failed', error);
                        }
                    }
                    post(window);
                    if (window.frames && window.frames.length) {
                        for (let i = 0; i < window.frames.length; i++) {
                            post(window.frames[i]);
                        }
                    }
                } catch (error) {
                    console.warn('[attachmentBridge] dispatch error', error);
                }
            })();
        """.trimIndent()
        // This is called from the worker thread, while evaluateJavascript must run on the UI
        // thread.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Holds the fields parsed in handleMessage. Source URLs stay null when they are missing or
     * JSON null.
     */
    private data class AttachmentRequest(
        val requestId: String,
        val notificationId: String,
        val attachmentId: String,
        val name: String,
        val mimeType: String?,
        val size: Long,
        val sourceUrl: String?,
        val dataUrl: String?
    )
}
