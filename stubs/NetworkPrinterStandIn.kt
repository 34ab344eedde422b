// Stand-in for a network receipt printer: a raw TCP listener that keeps every byte it receives.
package com.renradex.smartbill.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class NetworkPrinterStandIn(host: String, port: Int) : Closeable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(host, port))
    }
    private val bytes = ByteArrayOutputStream()

    init {
        thread(isDaemon = true) {
            while (true) {
                val connection = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    connection.use {
                        val buffer = ByteArray(4096)
                        val input = it.getInputStream()
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            synchronized(bytes) { bytes.write(buffer, 0, n) }
                        }
                    }
                }
            }
        }
    }

    fun received(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    override fun close() = server.close()
}
