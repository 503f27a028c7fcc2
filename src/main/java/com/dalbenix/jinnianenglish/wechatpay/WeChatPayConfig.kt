/*
 * Holds payment constants and checks the page-supplied AppID: it is trimmed, and null or blank
 * throws IllegalStateException.
 */
package com.dalbenix.jinnianenglish.wechatpay

/**
 * 微信原生支付配置
 */
object WeChatPayConfig {
    /** 默认商品编码 */
    const val DEFAULT_PRODUCT_CODE = "vip_annual_98"

    fun requireAppId(appId: String?): String {
        val id = appId?.trim().orEmpty()
        if (id.isEmpty()) {
            throw IllegalStateException("未配置微信 AppID，请先拉取服务端 pay/config")
        }
        return id
    }
}
