package com.renradex.smartbill

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import com.renradex.smartbill.stubs.BluetoothPrinterStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheWebAppAndAnswersInfo() {
        val page = Page()
        assertEquals(BuildConfig.APP_URL, shadowOf(page.webView).lastLoadedUrl)
        assertEquals("SmartBill", page.activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_SmartBill, page.activity.applicationInfo.theme)

        val reply = page.call("info")
        assertEquals(1, reply.getInt("id"))
        assertEquals(true, reply.getBoolean("ok"))
        assertEquals("1.2.3", reply.getJSONObject("result").getString("version"))
        assertEquals(7, reply.getJSONObject("result").getInt("versionCode"))
    }

    @Test
    fun answersOnlyTheMainFrameOfTheAppsOriginAndRefusesUnknownMethods() {
        val page = Page()
        val unknown = page.call("drawer.open")
        assertEquals(false, unknown.getBoolean("ok"))
        assertEquals("UNKNOWN_METHOD", unknown.getString("code"))

        val fromFrame = page.post("info", isMainFrame = false)
        val fromElsewhere = page.post("info", origin = "https://elsewhere.example")
        page.call("info")
        assertTrue(fromFrame.isEmpty() && fromElsewhere.isEmpty())
    }

    private fun pairPrinters() =
        pairDevices("Kitchen speaker" to "00:11:22:33:44:01", "PT-210" to "00:11:22:33:44:02").map { it.address }

    @Test
    fun listsPairedPrintersFirstAndReportsARefusedPermission() {
        pairPrinters()
        val page = Page()
        val refused = page.post("bluetooth.list")
        await { shadowOf(page.activity).lastRequestedPermission != null }
        val request = shadowOf(page.activity).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions.single())
        page.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        await { refused.isNotEmpty() }
        assertEquals("PERMISSION", JSONObject(refused.single()).getString("code"))

        grant(Manifest.permission.BLUETOOTH_CONNECT)
        val list = page.call("bluetooth.list").getJSONArray("result")
        assertEquals("PT-210", list.getJSONObject(0).getString("name"))
        assertEquals("Kitchen speaker", list.getJSONObject(1).getString("name"))
    }

    @Test
    fun picksAPrinterOrIsCancelled() {
        pairPrinters()
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        val page = Page()
        val chosen = page.post("bluetooth.pick")
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        await { chosen.isNotEmpty() }
        assertEquals("00:11:22:33:44:02", JSONObject(chosen.single()).getJSONObject("result").getString("address"))

        ShadowAlertDialog.reset()
        val dismissed = page.post("bluetooth.pick")
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        await { dismissed.isNotEmpty() }
        assertEquals("CANCELLED", JSONObject(dismissed.single()).getString("code"))
    }

    @Test
    fun printsOverBluetoothOnOneKeptLink() {
        val address = pairPrinters()[1]
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        val page = Page()
        val first = ByteArray(3000) { (it % 251).toByte() }
        val second = "second receipt\n".toByteArray()
        for (receipt in listOf(first, second)) {
            val args = JSONObject().put("address", address).put("data", Base64.encodeToString(receipt, Base64.NO_WRAP))
            assertEquals(true, page.call("bluetooth.print", args).getBoolean("ok"))
        }
        assertArrayEquals(first + second, BluetoothPrinterStandIn.received(address))
        assertEquals(1, BluetoothPrinterStandIn.socketsOpened(address))
    }

    @Test
    fun opensTheBatterySettingsPage() {
        val page = Page()
        assertEquals(true, page.call("station.battery").getBoolean("ok"))
        val opened = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:com.renradex.smartbill", opened.dataString)
    }
}
