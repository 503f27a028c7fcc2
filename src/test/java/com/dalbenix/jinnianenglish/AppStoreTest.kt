/*
 * Checks the app-store bridge with Robolectric. Fake store packages are registered, each with an
 * activity that accepts ACTION_VIEW for its own URI scheme. The test then reads back the JSON the
 * bridge returns for listing stores and for opening one to rate the app. Cached detection is
 * cleared before each test so stores installed in one test do not carry into the next.
 */
package com.dalbenix.jinnianenglish

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {

    @Before
    fun forgetEarlierDetection() = AppStoreHelper.clearCache()

    /**
     * Registers a package plus a Details activity whose filter takes VIEW with the default
     * category and the given scheme, which is the shape of the rating intent checked below.
     */
    private fun installStore(packageName: String, scheme: String) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName })
        val details = ComponentName(packageName, "$packageName.Details")
        packageManager.addActivityIfNotPresent(details)
        packageManager.addIntentFilterForActivity(details, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun rateInAppStore() {
        // The expected order puts the package that shares the faked manufacturer's name first even
        // though it was installed last, so the order does not come from install order.
        ShadowBuild.setManufacturer("HUAWEI")
        installStore("com.xiaomi.market", "mimarket")
        installStore("com.android.vending", "market")
        installStore("com.huawei.appmarket", "appmarket")
        val activity = startMainActivity()
        val bridge = bridgeOf(activity, "AppStoreBridge") as AppStoreBridge

        val stores = JSONObject(bridge.getInstalledAppStores()).getJSONArray("stores")
        assertEquals(
            listOf("com.huawei.appmarket", "com.android.vending", "com.xiaomi.market"),
            (0 until stores.length()).map { stores.getJSONObject(it).getString("package") }
        )
        assertEquals(0, stores.getJSONObject(0).getInt("priority"))

        val opened = JSONObject(bridge.openAppStoreForRating())
        assertEquals("华为应用市场", opened.getString("store"))
        val started = shadowOf(activity).nextStartedActivity
        // The rating link is the store's own scheme plus details?id= and this app's package, and
        // the intent is pinned to that store's package.
        assertEquals("appmarket://details?id=com.dalbenix.jinnianenglish", started.dataString)
        assertEquals("com.huawei.appmarket", started.`package`)
    }

    @Test
    fun noStoreInstalled() {
        val bridge = bridgeOf(startMainActivity(), "AppStoreBridge") as AppStoreBridge
        assertEquals(0, JSONObject(bridge.getInstalledAppStores()).getJSONArray("stores").length())
        assertEquals("NO_STORE_FOUND", JSONObject(bridge.openAppStoreForRating()).getString("code"))
    }
}
