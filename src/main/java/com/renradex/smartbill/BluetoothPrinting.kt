package com.renradex.smartbill

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * Sends receipts to Bluetooth thermal printers over RFCOMM (serial-port emulation).
 *
 * ### The link is kept OPEN across prints.
 *
 * After a print the socket is held and reused by the next print to the same
 * printer, so that print goes straight to `OutputStream.write`. A background
 * thread closes the link once it has been idle for [IDLE_CLOSE_MS] and its
 * data has drained. If a write on a reused link fails, the link is reopened
 * once and the data sent again.
 */
class BluetoothPrinting(private val context: Context) {

    private fun adapter(): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            ?: throw PrinterException("This device has no Bluetooth", "NO_BLUETOOTH")

    /**
     * Whether Bluetooth is switched on right now. Any failure while
     * reading the adapter state is reported as `false`.
     */
    fun isEnabled(): Boolean = runCatching { adapter().isEnabled }.getOrDefault(false)

    /** A bonded (paired) device that could plausibly be a printer. */
    data class PairedPrinter(
        val name: String,
        val address: String,
        /** Best-effort — Bluetooth cannot tell printers from anything else. */
        val looksLikePrinter: Boolean,
    )

    /**
     * Devices already paired in system Settings, printers first, then by
     * name.
     */
    @SuppressLint("MissingPermission")
    fun paired(): List<PairedPrinter> {
        val adapter = adapter()
        if (!adapter.isEnabled) throw PrinterException(
            "Bluetooth is off — turn it on and try again",
            "BLUETOOTH_OFF",
        )
        // A null set is treated as empty.
        return (adapter.bondedDevices ?: emptySet<BluetoothDevice>())
            .map { device ->
                val major = runCatching { device.bluetoothClass?.majorDeviceClass }.getOrNull()
                // Falls back to the address when the name is null, blank or cannot be read.
                val name = runCatching { device.name }.getOrNull()?.ifBlank { null } ?: device.address
                val looksLikePrinter = major == BluetoothClass.Device.Major.IMAGING ||
                    Regex("(?i)print|pos|pt-|mpt|rpp|thermal")
                        .containsMatchIn(runCatching { device.name }.getOrNull().orEmpty())
                PairedPrinter(name, device.address, looksLikePrinter)
            }
            .sortedWith(compareByDescending<PairedPrinter> { it.looksLikePrinter }
                .thenBy { it.name.lowercase() })
    }

    /**
     * Connects to [address] and sends [data] as one stream. Throws
     * [PrinterException] with a hint the reception can show to the
     * shopkeeper. Reuses one shared RFCOMM link across prints (see class
     * doc): reopens the link only when it has gone down or a different
     * printer is targeted, and holds it open between prints.
     */
    @SuppressLint("MissingPermission")
    fun print(address: String, data: ByteArray) {
        // getRemoteDevice throws IllegalArgumentException on a malformed address, so the address
        // is rejected here with a readable message.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw PrinterException("Unknown Bluetooth printer")
        }
        val adapter = adapter()
        if (!adapter.isEnabled) {
            throw PrinterException("Bluetooth is off — turn it on and try again", "BLUETOOTH_OFF")
        }
        val device = adapter.getRemoteDevice(address)
        // The lock and link live in the companion, so every BluetoothPrinting instance shares one
        // link and prints one at a time.
        synchronized(lock) {
            // Stop any running discovery before connecting; failures are ignored.
            runCatching { adapter.cancelDiscovery() }

            val cached = link
            // A link to a different printer is never reused: it is closed
            // after its data has drained.
            if (cached != null && cached.address != address) {
                closeLink(cached, waitForDrain = true)
            }
            // A dead cached link is not reused: its socket is closed, and the link opened next
            // replaces it in the shared field.
            link?.takeIf { !it.alive }?.let { closeLink(it, waitForDrain = false) }
            var warmLink = link
            // Whether an existing link is reused; only then is a failed
            // write retried on a freshly opened link.
            val warmAtEntry = warmLink != null
            if (warmLink == null) warmLink = openLink(device)

            try {
                warmLink.write(data)
            } catch (e: IOException) {
                closeLink(warmLink, waitForDrain = false)
                if (warmAtEntry) {
                    // The reused link may have dropped while idle: reopen
                    // once and send again.
                    val reopened = openLink(device)
                    try {
                        reopened.write(data)
                    } catch (e2: IOException) {
                        closeLink(reopened, waitForDrain = false)
                        throw PrinterException(
                            "The Bluetooth printer stopped answering mid-print (${e2.message}). " +
                                "Check it is on and has paper.",
                        )
                    }
                } else {
                    // The link was just opened, so it is not reopened again.
                    throw PrinterException(
                        "The Bluetooth printer stopped answering mid-print (${e.message}). " +
                            "Check it is on and has paper.",
                    )
                }
            }
            // Runs only after a successful write; every failure path above throws first.
            scheduleIdleClose()
        }
    }

    /** Connects and publishes a fresh link, then waits [SETTLE_MS] before
     *  the first bytes are written to it. */
    private fun openLink(device: BluetoothDevice): Link {
        val fresh = Link(device.address, connectWithRetry(device))
        // The link is published before the settle pause, so a failed first write reaches closeLink
        // while it is still the current link, and it gets cleared.
        link = fresh
        Thread.sleep(SETTLE_MS)
        return fresh
    }

    /** Connects, retrying once after [RETRY_PAUSE_MS] if the first attempt
     *  failed within [RETRY_BUDGET_MS]. */
    private fun connectWithRetry(device: BluetoothDevice): BluetoothSocket {
        val started = System.currentTimeMillis()
        try {
            return connect(device)
        } catch (e: PrinterException) {
            // If the first attempt alone used up the 9 s budget, the failure is rethrown without a
            // second attempt.
            val budgetLeft = started + RETRY_BUDGET_MS - System.currentTimeMillis()
            if (budgetLeft < 0) throw e
        }
        Thread.sleep(RETRY_PAUSE_MS)
        return connect(device)
    }

    private fun connect(device: BluetoothDevice): BluetoothSocket {
        // Tries the insecure SPP socket first, then the secure one, then the
        // reflective socket on RFCOMM channel 1.
        val attempts: List<() -> BluetoothSocket?> = listOf(
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            {
                // Looked up by reflection, so an API without this method throws here and the
                // attempt is skipped.
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
            },
        )
        var lastError: Exception? = null
        for (create in attempts) {
            // A socket that cannot be created counts as a failed attempt; only Exceptions are kept
            // as lastError for the message.
            val socket = runCatching { create() }.getOrElse { lastError = it as? Exception; null } ?: continue
            try {
                socket.connect()
                return socket
            } catch (e: IOException) {
                lastError = e
                runCatching { socket.close() }
            }
        }
        throw PrinterException(
            "Could not connect to \"${runCatching { device.name }.getOrNull() ?: device.address}\". " +
                "Check it is switched on and near this device, and that no other phone is " +
                "connected to it right now." + (lastError?.message?.let { " ($it)" }.orEmpty()),
        )
    }

    private class Link(val address: String, val socket: BluetoothSocket) {
        /** Epoch millis by which everything written through [write] has had
         *  time to leave the radio (throughput estimate with margin). */
        @Volatile var drainedBy: Long = 0L
        @Volatile var alive = true

        /** Epoch millis of the last write. */
        @Volatile
        var lastUsed = System.currentTimeMillis()

        init {
            // Reads and discards whatever the printer sends; when the stream
            // ends or fails, the link is marked dead.
            Thread({
                val buffer = ByteArray(256)
                try {
                    val input = socket.getInputStream()
                    // read returns -1 at end of stream, which ends the loop.
                    while (alive && input.read(buffer) >= 0) Unit
                } catch (_: IOException) {
                }
                alive = false
            }, "bt-printer-reader").apply { isDaemon = true }.start()
        }

        fun write(data: ByteArray) {
            PrinterPacing.write(socket.getOutputStream(), data)
            val now = System.currentTimeMillis()
            lastUsed = now
            // Drain time queues behind any earlier estimate still pending. Example: a 4,000-byte
            // receipt adds 4000 / 20 + 500 = 700 ms, counted from the later of now and the
            // previous drainedBy.
            drainedBy = maxOf(drainedBy, now) + drainMs(data.size)
        }
    }

    companion object {
        /**
         * Standard Serial Port Profile UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Cold-connect retry budget + inter-attempt pause. */
        private const val RETRY_BUDGET_MS = 9_000L
        private const val RETRY_PAUSE_MS = 800L

        /** Settle delay after a fresh open before the first payload byte. */
        private const val SETTLE_MS = 400L

        /** Returns the ESTIMATED milliseconds a thermal printer needs to drain
         *  [byteCount] bytes: ~20 bytes per millisecond plus 500 ms. */
        private fun drainMs(byteCount: Int): Long = byteCount / 20 + 500L

        /** The single warm keepalive link; null = cold. Guarded by [lock]. */
        @Volatile private var link: Link? = null

        /** Thread that closes the link once it is idle. */
        @Volatile private var closer: Thread? = null

        /** One lock for the printer link: print callers and the idle closer. */
        private val lock = Any()

        /** How long an unused link stays open before it is closed. */
        private const val IDLE_CLOSE_MS = 20_000L

        /**
         * Closes [target], optionally first waiting (at most 5 s) until the
         * data written to it has had time to drain.
         */
        private fun closeLink(target: Link, waitForDrain: Boolean) {
            if (waitForDrain) {
                val remaining = target.drainedBy - System.currentTimeMillis()
                // Waits out the remaining drain estimate, capped at 5 s.
                if (remaining > 0) Thread.sleep(remaining.coerceAtMost(5_000))
            }
            // Cleared before close so the reader loop stops instead of looping on a closed stream.
            target.alive = false // close() unblocks the reader's read() with IOException
            runCatching { target.socket.close() }
            // A link that has already been replaced leaves the newer link untouched.
            if (link === target) link = null
        }

        /**
         * Starts a daemon thread that checks the shared link every 2 s and
         * closes it once it has been unused for [IDLE_CLOSE_MS] and has
         * drained, or has dropped. Does nothing if such a thread is already
         * running.
         */
        private fun scheduleIdleClose() {
            // Called under lock from print, so two closer threads are not started at once.
            if (closer?.isAlive == true) return
            closer = Thread({
                while (true) {
                    try {
                        Thread.sleep(2_000L)
                    } catch (_: InterruptedException) {
                        // Interrupting the thread ends it without touching the link.
                        return@Thread
                    }
                    synchronized(lock) {
                        // With no link left, the thread ends; the next successful print starts a
                        // new one.
                        val current = link ?: return@Thread
                        if (!current.alive) {
                            // the reader saw the link drop
                            closeLink(current, waitForDrain = false)
                            return@Thread
                        }
                        val now = System.currentTimeMillis()
                        // Close only when idle long enough and done draining.
                        if (now - current.lastUsed >= IDLE_CLOSE_MS && now >= current.drainedBy) {
                            closeLink(current, waitForDrain = false)
                            return@Thread
                        }
                    }
                }
            }, "bt-printer-idle").apply {
                isDaemon = true
                start()
            }
        }

    }
}
