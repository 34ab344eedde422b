// Stand-in for a Bluetooth receipt printer: Robolectric has no shadow for
// createInsecureRfcommSocketToServiceRecord, so this hands the app an RFCOMM socket whose written
// bytes a test can read, with room for a whole receipt.
package com.renradex.smartbill.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Implements(BluetoothDevice::class)
class BluetoothPrinterStandIn : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val printer = PipedInputStream(RECEIVE_BUFFER_BYTES)
        Shadow.extract<ShadowBluetoothSocket>(socket).setOutputStream(PipedOutputStream(printer))
        sockets.getOrPut(device.address) { CopyOnWriteArrayList() }.add(printer)
        return socket
    }

    companion object {
        private const val RECEIVE_BUFFER_BYTES = 64 * 1024

        /** What each printer has been sent, one stream a socket, by address. */
        private val sockets = ConcurrentHashMap<String, MutableList<PipedInputStream>>()

        fun socketsOpened(address: String): Int = sockets[address]?.size ?: 0

        /** The bytes sent to [address] since the last call, over all its sockets. */
        fun received(address: String): ByteArray {
            val all = ByteArrayOutputStream()
            for (printer in sockets[address].orEmpty()) {
                val bytes = ByteArray(printer.available())
                printer.read(bytes, 0, bytes.size)
                all.write(bytes)
            }
            return all.toByteArray()
        }
    }
}
