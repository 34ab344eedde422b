package com.renradex.smartbill

import android.util.Base64
import com.renradex.smartbill.stubs.NetworkPrinterStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in the test JVM's private network, 10.77.0.0/24, where this machine is [PRINTER_HOST]. */
@RunWith(RobolectricTestRunner::class)
class NetworkPrintingTest {
    private val printer = NetworkPrinterStandIn(HOST, 9100)

    @After
    fun stopPrinter() = printer.close()

    @Test
    fun scanFindsTheNetworkAndItsPrinter() {
        val result = Page().call("network.scan").getJSONObject("result")
        val network = result.getJSONArray("networks").getJSONObject(0)
        assertEquals("10.77.0", network.getString("prefix"))
        assertEquals(HOST, network.getString("address"))
        val found = result.getJSONArray("printers")
        assertEquals(1, found.length())
        assertEquals(HOST, found.getJSONObject(0).getString("host"))
        assertEquals(9100, found.getJSONObject(0).getInt("port"))
    }

    @Test
    fun printsAWholeReceiptAndReportsAPrinterThatCannotBeReached() {
        val page = Page()
        val receipt = ByteArray(PrinterPacing.FREE_BURST_BYTES + 1000) { (it % 253).toByte() }
        val args = JSONObject().put("host", HOST).put("data", Base64.encodeToString(receipt, Base64.NO_WRAP))
        assertEquals(true, page.call("network.print", args).getBoolean("ok"))
        await { printer.received().size >= receipt.size }
        assertArrayEquals(receipt, printer.received())

        val nobody = page.call("network.print", args.put("port", 9101))
        assertEquals(false, nobody.getBoolean("ok"))
        assertEquals(CODE_CONNECT, nobody.getString("code"))
    }

    @Test
    fun findsAMovedPrinterButNeverAKnownOne() {
        assertEquals(HOST, NetworkPrinting.findMovedPrinter("10.77.0.9", 9100, emptySet()))
        assertNull(NetworkPrinting.findMovedPrinter("10.77.0.9", 9100, setOf(HOST)))
    }

    companion object {
        const val HOST = PRINTER_HOST
    }
}
