package com.dalbenix.jinnianenglish

import android.content.Context
import android.webkit.WebView

/** MainActivity 承载 SPA 的 WebView */
class AppWebView(context: Context) : WebView(context)
