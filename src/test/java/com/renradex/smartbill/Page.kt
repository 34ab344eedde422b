package com.renradex.smartbill

import android.os.Looper
import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the web app's part against a started MainActivity: posts bridge calls, reads replies. */
class Page {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private var nextId = 1

    /** Posts a call and returns the list its replies arrive in. */
    fun post(method: String, args: JSONObject = JSONObject(), origin: String = ORIGIN, isMainFrame: Boolean = true) =
        SupportLibReflectionUtil.postMessage(
            webView, NativeBridge.CHANNEL, origin, isMainFrame,
            JSONObject().put("id", nextId++).put("method", method).put("args", args).toString(),
        )

    /** Posts a call and waits for its one reply. */
    fun call(method: String, args: JSONObject = JSONObject()): JSONObject {
        val replies = post(method, args)
        await { replies.isNotEmpty() }
        return JSONObject(replies.single())
    }

    companion object {
        val ORIGIN = NativeBridge.originOf(BuildConfig.APP_URL)
    }
}

/** Runs the main looper until [done], failing after [seconds]. */
fun await(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun grant(vararg permissions: String) =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
