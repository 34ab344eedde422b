package com.renradex.smartbill

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's start: shows the SmartBill web app and joins it to the phone through [NativeBridge].
 */
class MainActivity : Activity(), NativeBridge.Host {

    override val systemPrint by lazy { SystemPrint(this) }

    override val bluetooth by lazy { BluetoothPrinting(this) }

    private lateinit var webView: WebView
    private lateinit var bridge: NativeBridge

    /** Permission requests still waiting for their answer, by request code. */
    private val pendingPermissions = HashMap<Int, (Boolean) -> Unit>()
    private var nextRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        bridge = NativeBridge(this, webView)
        bridge.install(NativeBridge.originOf(BuildConfig.APP_URL))
        webView.loadUrl(BuildConfig.APP_URL)
    }

    override fun onDestroy() {
        bridge.shutdown()
        webView.destroy()
        super.onDestroy()
    }

    override fun requestNotificationPermission(onResult: (Boolean) -> Unit) =
        requestPermission(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU, onResult)

    override fun requestBluetoothPermission(onResult: (Boolean) -> Unit) =
        requestPermission(Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S, onResult)

    /** Asks for [permission] on API [sinceSdk] and up, where it exists; below that it is granted. */
    private fun requestPermission(permission: String, sinceSdk: Int, onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < sinceSdk ||
            checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        ) return onResult(true)
        val requestCode = nextRequestCode++
        pendingPermissions[requestCode] = onResult
        requestPermissions(arrayOf(permission), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        pendingPermissions.remove(requestCode)
            ?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun pickBluetoothPrinter(
        printers: List<BluetoothPrinting.PairedPrinter>,
        onResult: (BluetoothPrinting.PairedPrinter?) -> Unit,
    ) {
        AlertDialog.Builder(this)
            .setTitle("Choose a Bluetooth printer")
            .setItems(printers.map { it.name }.toTypedArray()) { _, which -> onResult(printers[which]) }
            .setOnCancelListener { onResult(null) }
            .show()
    }

    override fun openBluetoothSettings() {
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    override fun openBatterySettings() {
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        )
    }
}
