package com.renradex.smartbill

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.util.Base64
import com.renradex.smartbill.stubs.BillingServer
import com.renradex.smartbill.stubs.BluetoothPrinterStandIn
import com.renradex.smartbill.stubs.NetworkPrinterStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PrintStationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val startedServer = lazy { BillingServer(KEY) }
    private val server by startedServer
    private var station: ServiceController<PrintStationService>? = null

    @After
    fun tearDown() {
        station?.destroy()
        if (startedServer.isInitialized()) server.close()
    }

    /** Runs the service that the app asked Android to start, as Robolectric runs services. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(PrintStationService::class.java.name, intent.component!!.className)
        station = Robolectric.buildService(PrintStationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun startStation(key: String) {
        PrintStationService.start(app, PrintStationService.Config(server.url, key, "Counter phone"))
        runStartedService()
    }

    @Test
    fun startsReportsAndStopsFromThePage() {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        val page = Page()
        val refused = page.call("station.start", JSONObject().put("server", server.url).put("token", "abc"))
        assertTrue(refused.getString("error").contains("not a counter printer key"))

        val args = JSONObject().put("server", server.url + "/").put("token", KEY).put("name", "Front counter")
        assertEquals(true, page.call("station.start", args).getJSONObject("result").getBoolean("on"))
        runStartedService()
        await { PrintStationService.Status.connected }
        val status = page.call("station.status").getJSONObject("result")
        assertEquals(true, status.getBoolean("on"))
        assertEquals(true, status.getBoolean("connected"))
        assertEquals("Front counter", status.getString("name"))

        val stopped = page.call("station.stop").getJSONObject("result")
        assertFalse(stopped.getBoolean("on"))
        assertFalse(stopped.getBoolean("connected"))
    }

    @Test
    fun printsTheServersJobsAndAnswersDiscover() {
        val paired = pairDevices("RPP02" to "00:11:22:33:44:09").single()
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        startStation(KEY)
        await { PrintStationService.Status.connected }

        NetworkPrinterStandIn(HOST, 9100).use { printer ->
            val receipt = "Bill 45\n".toByteArray()
            val data = Base64.encodeToString(receipt, Base64.NO_WRAP)
            val printedBefore = PrintStationService.Status.printed
            assertEquals(true, server.ask("print", mapOf("host" to HOST, "port" to 9100, "data" to data))["ok"])
            await { printer.received().size == receipt.size }
            assertEquals(printedBefore + 1, PrintStationService.Status.printed)

            val bluetoothJob = mapOf("connection" to "BLUETOOTH", "host" to paired.address, "data" to data)
            assertEquals(true, server.ask("print", bluetoothJob)["ok"])
            assertArrayEquals(receipt, BluetoothPrinterStandIn.received(paired.address))

            val moved = server.ask("print", mapOf("host" to "10.77.0.9", "relocate" to true, "knownHosts" to listOf<String>(), "data" to data))
            assertEquals(HOST, moved["host"])
            await { printer.received().size == 2 * receipt.size }

            val empty = server.ask("print", mapOf("host" to HOST))
            assertEquals(false, empty["ok"])
            assertEquals("Empty print job", empty["error"])

            val found = server.ask("discover")
            assertEquals(true, found["ok"])
            assertEquals(mapOf("prefix" to "10.77.0", "address" to HOST), (found["networks"] as List<*>).single())
            assertEquals(mapOf("host" to HOST, "port" to 9100), (found["printers"] as List<*>).single())
            assertEquals(mapOf("name" to "RPP02", "address" to paired.address), (found["bluetooth"] as List<*>).single())
        }
    }

    @Test
    fun showsWhyTheServerTurnedTheKeyAway() {
        startStation("sbpa_unknown")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await {
            notifications.allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)
                ?.contains("this key is not known here") == true
        }
        assertTrue(PrintStationService.Status.lastError!!.contains("this key is not known here"))
        assertFalse(PrintStationService.Status.connected)
    }

    @Test
    fun restartsAfterRebootOnlyWhenSetUp() {
        val receiver = PrintStationBootReceiver()
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)

        PrintStationService.Config.save(app, PrintStationService.Config("https://billing.example", KEY, "Counter phone"))
        receiver.onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PrintStationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    companion object {
        const val KEY = "sbpa_counter_key"
        const val HOST = PRINTER_HOST
    }
}
