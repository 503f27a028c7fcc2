/*
 * Lets a WebView page pick images through the system content picker, and answers its JavaScript
 * dialogs without showing them. onShowFileChooser stores the WebView's callback, builds a
 * GET_CONTENT intent whose MIME types come from the page's accept types, and starts a chooser for
 * a result. The host activity must pass its onActivityResult arguments to handleActivityResult,
 * which takes the stored callback and answers it. Only one callback is held at a time, and destroy
 * answers any that is left with null.
 */
package com.dalbenix.jinnianenglish

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 专门处理 Avatar 页面文件选择的 WebChromeClient 扩展
 * 用于处理图片上传功能
 */
class AvatarFileChooserBridge(private val activity: Activity) : WebChromeClient() {
    
    companion object {
        private const val TAG = "AvatarFileChooser"
        private const val REQUEST_CODE_FILE_CHOOSER = 10001
    }

    /**
     * Callback of the open chooser request, or null when none is open; every path that answers it
     * also clears or replaces it, so it is not answered twice.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * 处理文件选择请求
     * 当 WebView 需要选择文件时会被调用
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        Log.d(TAG, "onShowFileChooser 被调用")
        
        // 保存回调，用于在 onActivityResult 中返回结果
        this.fileChooserCallback?.onReceiveValue(null)
        // The null sent on the line above closes any older request still waiting, before its
        // callback is replaced.
        this.fileChooserCallback = filePathCallback

        try {
            // 创建文件选择 Intent
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
            }

            // 根据 acceptTypes 设置文件类型
            val acceptTypes = fileChooserParams?.acceptTypes
            if (acceptTypes != null && acceptTypes.isNotEmpty()) {
                // 支持多种文件类型
                val mimeTypes = mutableListOf<String>()
                acceptTypes.forEach { acceptType ->
                    when {
                        acceptType.contains("image/*") -> mimeTypes.add("image/*")
                        acceptType.contains("image/") -> mimeTypes.add(acceptType)
                        else -> mimeTypes.add("image/*") // 默认图片类型
                    }
                }
                
                if (mimeTypes.isEmpty()) {
                    intent.type = "image/*"
                } else {
                    // 设置主要类型为第一个
                    intent.type = mimeTypes[0]
                    // 如果有多个类型，使用 EXTRA_MIME_TYPES
                    if (mimeTypes.size > 1) {
                        // For that example the type is image/png, and this extra carries both
                        // entries.
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                    }
                }
                Log.d(TAG, "设置文件类型: ${mimeTypes.joinToString(", ")}")
            } else {
                // 默认只选择图片
                intent.type = "image/*"
                Log.d(TAG, "使用默认文件类型: image/*")
            }

            // 创建选择器
            val chooserIntent = Intent.createChooser(intent, "选择图片")
            
            // 启动文件选择器
            activity.startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER)
            Log.d(TAG, "已启动文件选择器")
            
            // True tells WebView that the callback will be answered later, through
            // handleActivityResult.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "启动文件选择器失败: ${e.message}", e)
            // On failure the callback is answered here, so true is returned: with false WebView
            // would answer it a second time. Clearing the field prevents destroy() from doing so.
            filePathCallback?.onReceiveValue(null)
            fileChooserCallback = null
            return true
        }
    }

    /**
     * 处理文件选择结果
     * 需要在 Activity 的 onActivityResult 中调用此方法
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return
        }

        Log.d(TAG, "处理文件选择结果: resultCode=$resultCode")
        
        // Taking and clearing the field first means a later destroy cannot answer this callback
        // again.
        val callback = fileChooserCallback
        fileChooserCallback = null

        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // A single pick arrives in data.data; clipData is read only when that is null, and
                // it gives one URI per item, in order.
                val uri = data.data
                if (uri != null) {
                    Log.d(TAG, "选择的文件 URI: $uri")
                    // 返回文件 URI 给 WebView
                    callback?.onReceiveValue(arrayOf(uri))
                } else {
                    // 尝试从 clipData 获取（多选情况）
                    val clipData = data.clipData
                    if (clipData != null && clipData.itemCount > 0) {
                        val uris = Array(clipData.itemCount) { i ->
                            clipData.getItemAt(i).uri
                        }
                        Log.d(TAG, "选择了 ${uris.size} 个文件")
                        callback?.onReceiveValue(uris)
                    } else {
                        // RESULT_OK with neither a URI nor any clip items is answered with null,
                        // the same as a cancel.
                        Log.w(TAG, "未找到选择的文件")
                        callback?.onReceiveValue(null)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理文件选择结果时出错: ${e.message}", e)
                callback?.onReceiveValue(null)
            }
        } else {
            // Any other result code, or RESULT_OK without a data intent, ends the request with
            // null.
            Log.d(TAG, "用户取消了文件选择")
            callback?.onReceiveValue(null)
        }
    }

    // 重写其他必要方法以处理 JavaScript 对话框等
    
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        Log.d(TAG, "JavaScript alert 被拦截: $message")
        // Returning true after confirm() means no dialog appears and the script continues at once.
        result?.confirm()
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        Log.d(TAG, "JavaScript confirm 被拦截: $message")
        // This makes every window.confirm call in the page return true.
        result?.confirm()
        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        Log.d(TAG, "JavaScript prompt 被拦截: $message")
        // window.prompt always gets an empty string back, never defaultValue.
        result?.confirm("")
        return true
    }

    /**
     * 清理资源
     */
    fun destroy() {
        // An open request is answered with null so the page does not keep waiting.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        Log.d(TAG, "已清理文件选择器资源")
    }
}
