package com.renradex.smartbill

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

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

/** This machine's address in the test JVM's private network, 10.77.0.0/24. */
const val PRINTER_HOST = "10.77.0.1"

/** Switches Bluetooth on with these (name, address) devices paired, and returns them. */
fun pairDevices(vararg devices: Pair<String, String>): List<BluetoothDevice> {
    val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val paired = devices.map { (name, address) ->
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    }
    shadowOf(adapter).setBondedDevices(paired.toSet())
    return paired
}

fun grant(vararg permissions: String) =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
