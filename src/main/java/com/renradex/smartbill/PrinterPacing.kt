package com.renradex.smartbill

import java.io.IOException
import java.io.OutputStream

/**
 * How a receipt is fed to a thermal printer so its receive buffer is not
 * overrun.
 *
 * The first [FREE_BURST_BYTES] go out at once, and the rest in [PIECE_BYTES]
 * pieces separated by [PIECE_PAUSE_MS].
 */
object PrinterPacing {
    /** Sent immediately. */
    const val FREE_BURST_BYTES = 2 * 1024

    /** Size of each piece after the burst. */
    const val PIECE_BYTES = 256

    /** Pause before each piece. */
    const val PIECE_PAUSE_MS = 40L

    @Throws(IOException::class)
    fun write(out: OutputStream, data: ByteArray, sleep: (Long) -> Unit = Thread::sleep) {
        // Empty data writes zero bytes and skips the loop.
        var sent = minOf(FREE_BURST_BYTES, data.size)
        out.write(data, 0, sent)
        out.flush()
        while (sent < data.size) {
            // The pause also comes before the first piece after the burst.
            sleep(PIECE_PAUSE_MS)
            val end = minOf(sent + PIECE_BYTES, data.size)
            out.write(data, sent, end - sent)
            out.flush()
            sent = end
        }
    }

    /** How long [write] spends pausing after the burst, for a job of [size] bytes. */
    fun sendMs(size: Int): Long {
        val rest = (size - FREE_BURST_BYTES).coerceAtLeast(0)
        // Ceiling division: 3000 bytes leaves 952, which is 4 pieces, so 160 ms.
        return (rest + PIECE_BYTES - 1) / PIECE_BYTES * PIECE_PAUSE_MS
    }
}
