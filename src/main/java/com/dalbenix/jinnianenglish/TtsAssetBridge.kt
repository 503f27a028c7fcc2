package com.dalbenix.jinnianenglish

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import org.json.JSONObject

/** 在应用内部存储缓存 TTS 音频资源，供 JS 读写。 */
class TtsAssetBridge(private val context: Context) {
    private val tag = "TtsAssetBridge"
    private val cacheRoot = File(context.filesDir, "tts_audio_cache")

    /**
     * Returns null for blank paths, paths outside word/tts_audio/ and any path containing "..";
     * before checking, it trims the path, turns backslashes into slashes and drops one leading
     * slash, so "\word\tts_audio\a.wav" becomes "word/tts_audio/a.wav".
     */
    private fun safeRelativePath(relativePath: String?): String? {
        if (relativePath.isNullOrBlank()) return null
        var p = relativePath.trim().replace('\\', '/')
        if (p.startsWith("/")) {
            p = p.removePrefix("/")
        }
        if (!p.startsWith("word/tts_audio/")) return null
        if (p.contains("..")) return null
        return p
    }

    private fun targetFile(relativePath: String): File {
        val safePath = safeRelativePath(relativePath) ?: throw IllegalArgumentException("非法路径")
        val relative = safePath.removePrefix("word/tts_audio/")
        return File(cacheRoot, relative)
    }

    @JavascriptInterface
    fun writeTtsAssetBase64(relativePath: String?, base64: String?, format: String?): Boolean {
        val safePath = safeRelativePath(relativePath) ?: return false
        if (base64.isNullOrBlank()) return false

        return try {
            val ext = when (format?.lowercase()) {
                "mp3" -> ".mp3"
                "pcm" -> ".pcm"
                else -> ".wav"
            }
            // Replaces a trailing .wav, .mp3 or .m4a with the extension chosen from format; for
            // example, x.wav with format "mp3" is stored as x.mp3, while a path with any other
            // ending is left unchanged.
            val sanitizedPath = safePath.replace(Regex("\\.(wav|mp3|m4a)$", RegexOption.IGNORE_CASE), ext)
            val file = targetFile(sanitizedPath)
            file.parentFile?.mkdirs()
            val data = Base64.decode(base64, Base64.DEFAULT)
            file.writeBytes(data)
            true
        } catch (e: Exception) {
            Log.e(tag, "writeTtsAssetBase64 失败: ${e.message}", e)
            false
        }
    }

    @JavascriptInterface
    fun readTtsAssetBase64(relativePath: String?): String? {
        val safePath = safeRelativePath(relativePath) ?: return null
        return try {
            val file = resolveExistingFile(safePath) ?: return null
            val data = file.readBytes()
            val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
            JSONObject()
                .put("ok", true)
                .put("base64", base64)
                .put("format", file.extension.ifBlank { "wav" })
                .toString()
        } catch (e: Exception) {
            Log.e(tag, "readTtsAssetBase64 失败: ${e.message}", e)
            null
        }
    }

    @JavascriptInterface
    fun getTtsAssetFileUrl(relativePath: String?): String? {
        val safePath = safeRelativePath(relativePath) ?: return null
        val file = resolveExistingFile(safePath) ?: return null
        return "file://${file.absolutePath}"
    }

    private fun resolveExistingFile(safePath: String): File? {
        val exactFile = targetFile(safePath)
        val candidates = listOf(
            exactFile,
            targetFile(safePath.replace(Regex("\\.wav$", RegexOption.IGNORE_CASE), ".mp3")),
            targetFile(safePath.replace(Regex("\\.mp3$", RegexOption.IGNORE_CASE), ".wav"))
        )
        // Zero-length files are treated as missing, so an empty file does not shadow a later
        // candidate.
        return candidates.firstOrNull { it.isFile && it.length() > 0L }
    }
}
