/*
 * Finds which stores from a fixed list of Android app stores are installed and opens this app's
 * page in the chosen one. supportedStores gives each store a package, a priority (lower is
 * preferred) and two %s URL templates; OPPO and vivo each appear twice, with different package
 * names but the same name and priority. detectInstalledStores probes each package, moves stores
 * that match the device maker to priority 0, sorts the list and caches it. getBestStore takes the
 * head of that list, and openAppStore tries the store's deep link, then its web link inside the
 * store, then the web link in any app. storesToJson serialises the list for the JavaScript bridge,
 * and clearCache forces a fresh probe.
 */
package com.dalbenix.jinnianenglish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用商城跳转工具类
 * 用于检测已安装的应用商城并跳转到应用的详情页
 */
object AppStoreHelper {
    
    private const val TAG = "AppStoreHelper"
    
    /**
     * 商城信息数据类
     */
    data class StoreInfo(
        val name: String,           // 商城名称
        val packageName: String,    // 包名
        val priority: Int,          // 优先级（数字越小优先级越高）
        val uriScheme: String,      // URI Scheme (deeplink)
        val httpUrl: String         // HTTP/HTTPS 链接（作为备用）
    )
    
    // 支持的应用商城列表（部分商城包含多个包名）
    private val supportedStores = listOf(
        // Google Play
        StoreInfo(
            name = "Google Play",
            packageName = "com.android.vending",
            priority = 1,
            uriScheme = "market://details?id=%s",
            httpUrl = "https://play.google.com/store/apps/details?id=%s"
        ),
        
        // 华为应用市场
        StoreInfo(
            name = "华为应用市场",
            packageName = "com.huawei.appmarket",
            priority = 2,
            uriScheme = "appmarket://details?id=%s",
            httpUrl = "https://appgallery.huawei.com/app/%s"
        ),
        
        // 小米应用商店
        StoreInfo(
            name = "小米应用商店",
            packageName = "com.xiaomi.market",
            priority = 3,
            uriScheme = "mimarket://details?id=%s",
            httpUrl = "https://app.mi.com/details?id=%s"
        ),
        
        // OPPO软件商店（包含两个包名）
        StoreInfo(
            name = "OPPO软件商店",
            packageName = "com.oppo.market",
            priority = 4,
            uriScheme = "oppomarket://details?packagename=%s",
            httpUrl = "https://store.oppo.com/app/en/details?id=%s"
        ),
        StoreInfo(
            name = "OPPO软件商店",
            packageName = "com.heytap.market",
            priority = 4,
            uriScheme = "oppomarket://details?packagename=%s",
            httpUrl = "https://store.oppo.com/app/en/details?id=%s"
        ),
        
        // vivo应用商店（包含两个包名）
        StoreInfo(
            name = "vivo应用商店",
            packageName = "com.bbk.appstore",
            priority = 5,
            uriScheme = "vivomarket://details?id=%s",
            httpUrl = "https://appstore.vivo.com/app/detail?appId=%s"
        ),
        StoreInfo(
            name = "vivo应用商店",
            packageName = "com.vivo.appstore",
            priority = 5,
            uriScheme = "vivomarket://details?id=%s",
            httpUrl = "https://appstore.vivo.com/app/detail?appId=%s"
        ),
        
        // 应用宝
        StoreInfo(
            name = "应用宝",
            packageName = "com.tencent.android.qqdownloader",
            priority = 6,
            uriScheme = "mqqapi://appdetails?packagename=%s",
            httpUrl = "https://android.myapp.com/myapp/detail.htm?apkName=%s"
        ),
        
        // 360手机助手
        StoreInfo(
            name = "360手机助手",
            packageName = "com.qihoo.appstore",
            priority = 7,
            uriScheme = "qihoo://details?packagename=%s",
            httpUrl = "https://zhushou.360.cn/detail/index/soft_id/%s"
        ),
        
        // 豌豆荚
        StoreInfo(
            name = "豌豆荚",
            packageName = "com.wandoujia.phoenix2",
            priority = 8,
            uriScheme = "wandoujia://details?packagename=%s",
            httpUrl = "https://www.wandoujia.com/apps/%s"
        ),
        
        // 魅族应用商店
        StoreInfo(
            name = "魅族应用商店",
            packageName = "com.meizu.mstore",
            priority = 9,
            uriScheme = "mstore://details?packagename=%s",
            httpUrl = "https://app.meizu.com/apps/public/detail?package_name=%s"
        ),
        
        // 三星应用商店
        StoreInfo(
            name = "三星应用商店",
            packageName = "com.sec.android.app.samsungapps",
            priority = 10,
            uriScheme = "samsungapps://ProductDetail/%s",
            httpUrl = "https://www.samsung.com/apps/%s"
        )
    )
    
    /**
     * 根据设备厂商，获取对应的所属品牌商城（列表）
     * 例如：华为设备 → ["com.huawei.appmarket"]
     */
    private fun getDeviceBrandStorePackages(): List<String> {
        // Lowercasing before contains() makes the match case-insensitive, e.g. MANUFACTURER
        // "Xiaomi" becomes "xiaomi". The when takes the first matching branch, so a value that
        // matches two brands gets the earlier brand's packages. Redmi, OnePlus and bbk are tested
        // on the manufacturer only.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        
        Log.d(TAG, "设备信息: manufacturer=$manufacturer, brand=$brand")
        
        // 根据厂商或品牌判断，按顺序匹配第一个符合的品牌
        when {
            // 华为
            manufacturer.contains("huawei") || brand.contains("huawei") -> {
                return listOf("com.huawei.appmarket")
            }
            
            // 小米
            manufacturer.contains("xiaomi") || brand.contains("xiaomi") || 
            manufacturer.contains("redmi") -> {
                return listOf("com.xiaomi.market")
            }
            
            // OPPO / OnePlus（OnePlus 使用 OPPO 的商店）
            manufacturer.contains("oppo") || brand.contains("oppo") || 
            manufacturer.contains("oneplus") -> {
                // OPPO 有两个包名，都返回
                return listOf("com.oppo.market", "com.heytap.market")
            }
            
            // vivo
            manufacturer.contains("vivo") || brand.contains("vivo") || 
            manufacturer.contains("bbk") -> {
                // vivo 有两个包名，都返回
                return listOf("com.bbk.appstore", "com.vivo.appstore")
            }
            
            // 三星
            manufacturer.contains("samsung") || brand.contains("samsung") -> {
                return listOf("com.sec.android.app.samsungapps")
            }
            
            // 魅族
            manufacturer.contains("meizu") || brand.contains("meizu") -> {
                return listOf("com.meizu.mstore")
            }

            // 其他厂商，返回空列表，使用全局优先级
            else -> {
                // An empty list leaves detectInstalledStores with the plain supportedStores
                // priorities.
                return emptyList()
            }
        }
    }
    
    /**
     * 检测设备上已安装的商城
     * 遍历所有商城包名逐一检测，排除未安装的，
     * 然后将设备品牌对应的商城排在最前。
     * @param context Context
     * @return 已安装的商城列表（按优先级排序，品牌商城排第一）
     */
    fun detectInstalledStores(context: Context): List<StoreInfo> {
        // 如果已有缓存，直接返回
        cachedStores?.let {
            // The cached list is returned as is, so device and store changes after the first call
            // are ignored until clearCache. An empty result is cached too and keeps being
            // returned.
            return it
        }
        
        val installedStores = mutableListOf<StoreInfo>()
        val packageManager: PackageManager = context.packageManager
        
        // 获取设备品牌对应的商城包名（可能有多个，如OPPO有两个包名）
        val deviceBrandStorePackages = getDeviceBrandStorePackages()
        Log.d(TAG, "设备品牌对应的商城包名: $deviceBrandStorePackages")
        
        try {
            // 遍历支持的商城列表，检测哪些已安装
            for (storeInfo in supportedStores) {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which is the normal skip path. Any other exception is logged and also leaves the
                // store out, without stopping the loop.
                try {
                    // 检测是否已安装
                    packageManager.getPackageInfo(storeInfo.packageName, PackageManager.GET_ACTIVITIES)
                    installedStores.add(storeInfo)
                    Log.d(TAG, "检测到已安装的商城: ${storeInfo.name} (${storeInfo.packageName})")
                } catch (e: PackageManager.NameNotFoundException) {
                    // 未安装，跳过
                } catch (e: Exception) {
                    Log.w(TAG, "检测商城 ${storeInfo.name} 时出错: ${e.message}")
                }
            }
            
            // 如果有品牌对应的商城包名，品牌商城排在前面，其他的排在后面
            if (deviceBrandStorePackages.isNotEmpty()) {
                val priorityStores = mutableListOf<StoreInfo>()
                val otherStores = mutableListOf<StoreInfo>()
                
                for (store in installedStores) {
                    // Matching is by package, so on an OPPO device both com.oppo.market and
                    // com.heytap.market are promoted if they are installed.
                    if (deviceBrandStorePackages.contains(store.packageName)) {
                        // 品牌对应的商城，优先级设为0，排序后位于最前
                        priorityStores.add(store.copy(priority = 0))
                        Log.d(TAG, "提升设备品牌商城优先级: ${store.name}")
                    } else {
                        otherStores.add(store)
                    }
                }
                
                // 重新排列：品牌商城在前，其他商城在后
                installedStores.clear()
                installedStores.addAll(priorityStores)
                installedStores.addAll(otherStores)
            }
            
            // 根据优先级排序（数字越小优先级越高）
            if (installedStores.size > 1) {
                // sortBy is stable, so equal priorities keep supportedStores order. Example on a
                // Xiaomi phone with Google Play and the Xiaomi store installed: the Xiaomi store
                // becomes a copy with priority 0 and Google Play keeps 1, so the order is Xiaomi,
                // then Google Play. With no brand match, Google Play (1) would lead.
                installedStores.sortBy { it.priority }
            }
            
            // The cache is set only after detection and reordering finish. If an exception reaches
            // the outer catch before this line, the partly filled list is returned uncached and
            // the next call probes again. The cache holds this same mutable list object.
            cachedStores = installedStores
            Log.d(TAG, "检测完成，共找到 ${installedStores.size} 个已安装的商城")
            installedStores.forEachIndexed { index, store ->
                Log.d(TAG, "  商城${index + 1}: ${store.name} (优先级: ${store.priority})")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检测商城时发生异常: ${e.message}", e)
        }
        
        return installedStores
    }
    
    /**
     * 获取最佳可用的商城（取优先级最高的）
     * @param context Context
     * @return 最佳商城信息，如果未找到返回null
     */
    fun getBestStore(context: Context): StoreInfo? {
        val stores = detectInstalledStores(context)
        // The head of the sorted list is the preferred store. It is null only when no supported
        // store was found, which the bridge reports as NO_STORE_FOUND.
        val bestStore = stores.firstOrNull()
        
        if (bestStore != null) {
            Log.d(TAG, "选择最佳商城: ${bestStore.name} (${bestStore.packageName})")
        } else {
            Log.w(TAG, "未找到任何已安装的商城")
        }
        
        return bestStore
    }
    
    /**
     * 打开应用商城中的应用页面
     * @param context Context（必须是Activity Context）
     * @param appPackageName 要打开的应用包名
     * @param storeInfo 目标商城信息
     * @return 是否成功发起跳转
     */
    fun openAppStore(context: Context, appPackageName: String, storeInfo: StoreInfo): Boolean {
        // The launch helpers below take an Activity, so any other context returns false before a
        // launch is tried.
        if (context !is Activity) {
            Log.e(TAG, "Context 必须是 Activity")
            return false
        }
        
        // 方案1：使用 URI Scheme（deeplink）在商城中打开（无法打开时，会转入下一方案）
        val uriSchemeUrl = String.format(storeInfo.uriScheme, appPackageName)
        if (tryOpenWithUriScheme(context, uriSchemeUrl, storeInfo.packageName)) {
            Log.d(TAG, "使用 URI Scheme 跳转成功: ${storeInfo.name}")
            return true
        }
        
        // 方案2：使用 HTTP/HTTPS 链接，限定在商城中打开
        val httpUrl = String.format(storeInfo.httpUrl, appPackageName)
        // This is reached only when the store package does not handle the deep link or its launch
        // threw. The same package restriction now applies to the web URL.
        if (tryOpenWithHttpUrl(context, httpUrl, storeInfo.packageName)) {
            Log.d(TAG, "使用 HTTP/HTTPS 链接跳转成功: ${storeInfo.name}")
            return true
        }
        
        // 方案3：降级方案，不限定应用打开链接（通常为浏览器）
        if (tryOpenWithBrowser(context, httpUrl)) {
            Log.d(TAG, "使用浏览器跳转成功: ${storeInfo.name}")
            return true
        }
        
        // True from any step means an activity was started, not that the store showed the page.
        // Reaching false means that, for each attempt, nothing resolved or the launch threw.
        Log.e(TAG, "所有跳转方式都失败: ${storeInfo.name}")
        return false
    }
    
    /**
     * 尝试使用 URI Scheme 跳转
     * 例如："market://details?id=%s"；华为："appmarket://details?id=%s"
     * 若失败，会转入 HTTP/HTTPS 链接跳转进行尝试。
     */
    private fun tryOpenWithUriScheme(activity: Activity, uriString: String, packageName: String): Boolean {
        return try {
            val uri = Uri.parse(uriString)
            // setPackage limits resolution to the store app, so a deep link that only another app
            // handles counts as unavailable. A null from resolveActivity means nothing matched,
            // and returning false lets openAppStore fall through, as does any exception from
            // startActivity. FLAG_ACTIVITY_NEW_TASK starts the store in its own task.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // 检查是否有应用能处理这个 Intent
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "URI Scheme 跳转失败: ${e.message}")
            false
        }
    }
    
    /**
     * 尝试使用 HTTP/HTTPS 链接跳转
     * 例如：https://play.google.com/store/apps/details?id=%s；https://appgallery.huawei.com/app/%s
     */
    private fun tryOpenWithHttpUrl(activity: Activity, url: String, packageName: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            // This uses the same check as tryOpenWithUriScheme, so it succeeds only if the store
            // app itself declares a handler for its web URL.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // 检查是否有应用能处理这个 Intent
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "HTTP/HTTPS 链接跳转失败: ${e.message}")
            false
        }
    }
    
    /**
     * 使用浏览器打开 HTTP/HTTPS 链接
     * 作为降级方案，其他方式都不通时进行尝试
     */
    private fun tryOpenWithBrowser(activity: Activity, url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            // There is no setPackage here, so any app that resolves the http(s) URL, usually a
            // browser, may open it. The URL is the store's web link passed in from openAppStore.
            val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (browserIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(browserIntent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "浏览器跳转失败: ${e.message}")
            false
        }
    }
    
    /**
     * 将商城列表转换为JSON字符串（供 JavaScript 调用）
     */
    fun storesToJson(stores: List<StoreInfo>, appPackageName: String): String {
        return try {
            // Output shape:
            // {"success":true,"appPackage":...,"stores":[{"name","package","priority"}]}, in the
            // order given. When stores comes from detectInstalledStores, the first entry is the
            // one getBestStore would choose.
            val jsonObject = JSONObject()
            jsonObject.put("success", true)
            jsonObject.put("appPackage", appPackageName)
            
            val storesArray = JSONArray()
            for (store in stores) {
                val storeObj = JSONObject()
                storeObj.put("name", store.name)
                storeObj.put("package", store.packageName)
                // Promoted brand stores report priority 0 here, not their supportedStores value.
                // OPPO or vivo can appear twice with the same name if both of their packages are
                // installed.
                storeObj.put("priority", store.priority)
                storesArray.put(storeObj)
            }
            
            jsonObject.put("stores", storesArray)
            jsonObject.toString()
        } catch (e: Exception) {
            // The fallback uses the same success/error/code shape as the bridge's own error
            // strings, so JavaScript can read both the same way.
            Log.e(TAG, "转换为 JSON 失败: ${e.message}")
            "{\"success\": false, \"error\": \"JSON转换失败\", \"code\": \"UNKNOWN_ERROR\"}"
        }
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        // This is the only way to make detectInstalledStores probe again; the next call rebuilds
        // the list and caches it again.
        cachedStores = null
        Log.d(TAG, "缓存已清除")
    }
    
    // 缓存检测结果，避免重复检测
    private var cachedStores: List<StoreInfo>? = null
}
