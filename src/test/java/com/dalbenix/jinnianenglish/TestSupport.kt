package com.dalbenix.jinnianenglish

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity as the launcher does and runs the main looper until its WebView is built. */
fun startMainActivity(): MainActivity {
    // This must run before the activity is built, so the roots come from this test's data folders.
    forgetFileProviderRoots()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleMain()
    return activity
}

fun idleMain(millis: Long = 0) {
    // idleFor moves the fake clock forward and runs posts due within that time; idle runs only
    // what is due now.
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    else shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper while background threads post to it, until [done] holds or 5 s pass. */
fun waitForMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // The sleep gives background threads time to post. When 5 s pass this returns without
        // failing, and the caller's assertions report it.
        Thread.sleep(20)
        idleMain()
    }
}

fun splashRoot(activity: Activity): ViewGroup =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

fun webViewOf(activity: Activity): WebView {
    val root = splashRoot(activity)
    // Takes the first WebView among the splash root's direct children, and throws if there is
    // none.
    return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WebView>().first()
}

fun bridgeOf(activity: Activity, name: String): Any = shadowOf(webViewOf(activity)).getJavascriptInterface(name)!!

/** Calls a page-script method on a bridge object the way WebView does: by reflection. */
fun callJs(bridge: Any, method: String, vararg args: Any?): Any? {
    // Methods are matched by name and argument count only. Arguments must box to the parameter
    // types, for example 1L for a Long.
    val m = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
    m.isAccessible = true
    return m.invoke(bridge, *args)
}

/**
 * FileProvider keeps its roots in a static map for the life of the process; Robolectric gives every
 * test new data folders in the same process, so the roots are forgotten before each start.
 */
fun forgetFileProviderRoots() {
    // This private field name ties the helper to FileProvider's internals.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
