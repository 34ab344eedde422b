package com.renradex.smartbill

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Failure code text; any PrinterException code reaches the page unchanged as "code".
 */
const val CODE_CONNECT = "CONNECT"

/**
 * Raw TCP (port 9100) receipt printers on the local networks: finding them, and sending them
 * receipts.
 */
object NetworkPrinting {
    /** One local IPv4 network: [prefix] is its first three octets, [address] this device's. */
    data class LocalNetwork(val prefix: String, val address: String)

    data class Printer(val host: String, val port: Int)

    const val PRINTER_PORT = 9100

    /** How long a scan waits for each host to answer. */
    private const val PROBE_TIMEOUT_MS = 400

    private const val CONNECT_TIMEOUT_MS = 3_000

    /** Hosts probed at once. */
    private const val PROBE_THREADS = 64

    /** The Wi-Fi network printer sockets are made on; null means the default route. */
    @Volatile private var wifi: Network? = null

    fun useWifiOf(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        @Suppress("DEPRECATION")
        wifi = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    private fun connect(host: String, port: Int, timeoutMs: Int): Socket {
        val socket = Socket()
        try {
            wifi?.bindSocket(socket)
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        return socket
    }

    /** The local networks, and the hosts on them that answer on the printer port. */
    fun scan(): Pair<List<LocalNetwork>, List<Printer>> {
        val networks = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress!! }
            .map { LocalNetwork(it.substringBeforeLast('.'), it) }
        val hosts = networks.map { it.prefix }.distinct().flatMap(::hostsOf)
        return networks to probe(hosts, PRINTER_PORT).map { Printer(it, PRINTER_PORT) }
    }

    private fun hostsOf(prefix: String) = (1..254).map { "$prefix.$it" }

    /** The [hosts] that accept a connection on [port], probed in parallel. */
    private fun probe(hosts: List<String>, port: Int): List<String> {
        val pool = Executors.newFixedThreadPool(PROBE_THREADS)
        try {
            return hosts.map { host ->
                pool.submit(Callable {
                    host.takeIf { runCatching { connect(host, port, PROBE_TIMEOUT_MS).close() }.isSuccess }
                })
            }.mapNotNull { it.get() }
        } finally {
            pool.shutdownNow()
        }
    }

    fun print(host: String, port: Int, data: ByteArray) {
        val socket = try {
            connect(host, port, CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            throw PrinterException(
                "Could not reach the printer at $host:$port. Check it is on and on the same " +
                    "network as this device. (${e.message})",
                CODE_CONNECT,
            )
        }
        socket.use {
            try {
                PrinterPacing.write(it.getOutputStream(), data)
            } catch (e: IOException) {
                throw PrinterException(
                    "The printer at $host stopped answering mid-print (${e.message}). Check it has paper.",
                )
            }
        }
    }

    /**
     * The one other host on [host]'s /24 that answers on [port] and is not in [knownHosts]; null
     * when none does, or when several do, so a job never lands on a guessed printer.
     */
    fun findMovedPrinter(host: String, port: Int, knownHosts: Set<String>): String? =
        probe(hostsOf(host.substringBeforeLast('.')).filter { it != host && it !in knownHosts }, port)
            .singleOrNull()
}
