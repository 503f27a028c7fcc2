/*
 * Checks DataCacheManager's saves, loads and background fetches, whose results arrive later and
 * are therefore awaited. It also checks the WebView pool kept by AppApplication.
 */
package com.dalbenix.jinnianenglish

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DataCacheAndPoolTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun homeScreenDataCache() {
        val cache = DataCacheManager.getInstance(app)
        cache.saveData("user_info", "{\"nickname\":\"Lily\"}")
        cache.saveData("daily_target", "30")
        // Saves land asynchronously, so the test waits until both keys read back before loading
        // the home-screen map.
        waitForMain { cache.loadData("user_info") != null && cache.loadData("daily_target") != null }

        var loaded: Map<String, String?>? = null
        cache.loadHomeScreenData { loaded = it }
        waitForMain { loaded != null }
        // Stored keys such as user_info come back under camelCase names such as userInfo, and a
        // key that was never saved is present with a null value.
        assertEquals("{\"nickname\":\"Lily\"}", loaded!!["userInfo"])
        assertEquals("30", loaded!!["dailyTarget"])
        assertTrue(loaded!!.containsKey("learningPlan"))
        assertNull(loaded!!["learningPlan"])

        // MainActivity's start hands the saved values to AppStateManager.
        startMainActivity()
        val state = AppStateManager.getInstance(app)
        waitForMain { state.getCachedData("homeScreenData") != null }
        assertEquals(loaded, state.getCachedData("homeScreenData"))

        var results: List<String?>? = null
        // Each fetch function's result keeps its position in the list. One that throws gives null
        // in its slot instead of failing the whole batch.
        cache.fetchApiDataSequentially(arrayOf({ "{\"words\":12}" }, { throw IOException("offline") })) { results = it }
        waitForMain { results != null }
        assertEquals(listOf("{\"words\":12}", null), results)

        // Saves of one key land in the order they were made, before a load queued after them.
        repeat(20) { i ->
            cache.saveData("learning_plan", "plan $i")
            // Two saves and then a load, twenty times over, so a write landing out of order would
            // show up as the older value.
            cache.saveData("learning_plan", "plan ${i + 1}")
            var reloaded: Map<String, String?>? = null
            cache.loadHomeScreenData { reloaded = it }
            waitForMain { reloaded != null }
            assertEquals("plan ${i + 1}", reloaded!!["learningPlan"])
        }
    }

    @Test
    fun webViewPool() {
        val application = app as AppApplication
        assertNull(application.acquireWebView())
        val views = List(3) { WebView(app) }
        views.forEach { it.loadUrl("file:///android_asset/spa-app/spa-app.html") }
        // Three views are released into the pool, but only two come back out, first released
        // first. The third is destroyed, and pooled views are reset to about:blank with cache and
        // history cleared.
        views.forEach { application.releaseWebView(it) }
        idleMain()

        assertSame(views[0], application.acquireWebView())
        assertSame(views[1], application.acquireWebView())
        assertNull(application.acquireWebView())
        for (pooled in views.take(2)) {
            assertEquals("about:blank", shadowOf(pooled).lastLoadedUrl)
            assertTrue(shadowOf(pooled).wasClearCacheCalled())
            assertTrue(shadowOf(pooled).wasClearHistoryCalled())
        }
        assertTrue(shadowOf(views[2]).wasDestroyCalled())
    }
}
