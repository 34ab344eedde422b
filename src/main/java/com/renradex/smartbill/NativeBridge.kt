package com.renradex.smartbill

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The bridge the SmartBill web app calls through to print to real hardware, register the phone as
 * a counter printer, and save downloads. Calls arrive over a WebMessage channel limited to the
 * origin given to [install], and only from the main frame.
 *
 * Bridge methods the web app may call:
 *   network.scan                         -> { networks:[{prefix,address}], printers:[{host,port}] }
 *   network.print     {host,port,data}   -> null      — raw bytes to a network printer (port defaults to 9100)
 *   print.pdf         {data,jobName}     -> null      — print a PDF through the system print screen
 *   print.html        {html,jobName}     -> null      — print HTML through the system print screen
 *   info                                 -> {version,versionCode}
 *   file.save         {name,mime,data}   -> {savedAs} — save a download to device storage
 *   bluetooth.list                       -> [{name,address}] — paired Bluetooth printers
 *   bluetooth.pick                       -> {name,address}   — let the user choose a paired printer
 *   bluetooth.print   {address,data}     -> null             — raw bytes to a paired Bluetooth printer
 *   station.status                       -> {on,name,connected,error,printed,batteryRestricted}
 *   station.start     {server,token,name}-> status           — turn this phone into a counter printer
 *   station.stop                         -> status           — turn it off
 *   station.battery                      -> null             — open the battery settings page
 *
 * Bluetooth calls first ask for permission on the main thread through [host] (see [withBluetooth]);
 * the blocking work then runs on a background worker.
 */
class NativeBridge(
    private val host: Host,
    private val webView: WebView,
) {
    interface Host {
        val systemPrint: SystemPrint

        val bluetooth: BluetoothPrinting

        /** Called on the main thread. */
        fun requestNotificationPermission(onResult: (Boolean) -> Unit)

        /** Called on the main thread. */
        fun requestBluetoothPermission(onResult: (Boolean) -> Unit)

        /** Called on the main thread once Bluetooth permission is granted; a null result means nothing was chosen. */
        fun pickBluetoothPrinter(
            printers: List<BluetoothPrinting.PairedPrinter>,
            onResult: (BluetoothPrinting.PairedPrinter?) -> Unit,
        )

        fun openBluetoothSettings()

        fun openBatterySettings()
    }

    private val main = Handler(Looper.getMainLooper())

    /** A single worker so print jobs run one at a time. */
    private val printWorker = Executors.newSingleThreadExecutor()

    /** Network scans run on their own worker so a scan never blocks, or waits behind, a receipt. */
    private val scanWorker = Executors.newSingleThreadExecutor()

    fun install(origin: String) {
        WebViewCompat.addWebMessageListener(webView, CHANNEL, setOf(origin)) { _, message, _, isMainFrame, reply ->
            if (!isMainFrame) return@addWebMessageListener
            // Messages without string data are ignored with no reply.
            val text = message.data ?: return@addWebMessageListener
            handle(text, reply)
        }
    }

    private fun handle(raw: String, reply: JavaScriptReplyProxy) {
        // Malformed JSON is dropped with no reply, since no id can be read from it.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // A missing id reads as 0, and that is echoed back.
        val id = msg.optInt("id")
        val method = msg.optString("method")
        val args = msg.optJSONObject("args") ?: JSONObject()

        // Single exit point back to the page. Posted to main so it can be called from any worker.
        val respond: (ok: Boolean, result: Any?, error: String?, code: String?) -> Unit =
            { ok, result, error, code ->
                val envelope = JSONObject().put("id", id).put("ok", ok)
                if (result != null) envelope.put("result", result)
                if (error != null) envelope.put("error", error)
                if (code != null) envelope.put("code", code)
                main.post { reply.postMessage(envelope.toString()) }
            }

        // A null result becomes JSONObject.NULL, so a success envelope always has a "result" key.
        val succeed: (Any?) -> Unit = { respond(true, it ?: JSONObject.NULL, null, null) }
        val fail: (Throwable) -> Unit = { t ->
            // Printer errors also pass their code on to the page.
            respond(false, null, t.message ?: "Something went wrong", (t as? PrinterException)?.code)
        }

        /** Runs the work on the given worker and reports its result, or its failure, back. */
        fun off(worker: ExecutorService, work: () -> Any?) {
            // Throwable is caught, not just Exception, so every request on a worker still gets a
            // reply.
            worker.execute {
                try {
                    succeed(work())
                } catch (t: Throwable) {
                    fail(t)
                }
            }
        }

        // Cases not wrapped in off() run on the thread that delivered the message.
        when (method) {
            "info" -> succeed(
                JSONObject()
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
            )

            "print.pdf" -> runCatching {
                // decode throws for bad Base64 or an oversized job, and that is reported through
                // fail.
                host.systemPrint.printPdf(decode(args.getString("data")), args.optString("jobName", "SmartBill"))
            }.onSuccess { succeed(null) }.onFailure(fail)

            "print.html" -> runCatching {
                host.systemPrint.printHtml(args.getString("html"), originOf(webView.url), args.optString("jobName", "SmartBill"))
            }.onSuccess { succeed(null) }.onFailure(fail)

            "network.scan" -> off(scanWorker) {
                val (networks, printers) = NetworkPrinting.scan()
                JSONObject()
                    .put("networks", JSONArray(networks.map {
                        JSONObject().put("prefix", it.prefix).put("address", it.address)
                    }))
                    .put("printers", JSONArray(printers.map {
                        JSONObject().put("host", it.host).put("port", it.port)
                    }))
            }

            "network.print" -> off(printWorker) {
                // optInt falls back to 9100 when port is missing or not a number.
                NetworkPrinting.print(args.getString("host"), args.optInt("port", NetworkPrinting.PRINTER_PORT), decode(args.getString("data")))
                null
            }

            "bluetooth.list" -> withBluetooth(fail) {
                // This is queued on printWorker, so listing waits behind any queued print jobs.
                off(printWorker) { JSONArray(host.bluetooth.paired().map(::toJson)) }
            }

            "bluetooth.pick" -> withBluetooth(fail) {
                // Unlike bluetooth.list, paired() runs here on the main thread.
                val paired = try {
                    host.bluetooth.paired()
                } catch (t: Throwable) {
                    // Sends the user to the settings page when Bluetooth is switched off.
                    if ((t as? PrinterException)?.code == "BLUETOOTH_OFF") host.openBluetoothSettings()
                    fail(t)
                    // Leaves only this lambda, so the picker is never shown after a failure.
                    return@withBluetooth
                }
                host.pickBluetoothPrinter(paired) { printer ->
                    // A null here means the picker was dismissed, not that something failed.
                    if (printer == null) respond(false, null, "No printer chosen", "CANCELLED")
                    else succeed(toJson(printer))
                }
            }

            "bluetooth.print" -> withBluetooth(fail) {
                off(printWorker) {
                    host.bluetooth.print(args.getString("address"), decode(args.getString("data")))
                    null
                }
            }

            // Asks for Bluetooth and then notification permission on the main thread before
            // starting the counter-printer service.
            "station.start" -> {
                val config = runCatching {
                    PrintStationService.Config(
                        server = args.getString("server").trimEnd('/'),
                        token = args.getString("token"),
                        name = args.optString("name", "Counter phone"),
                    )
                }.getOrElse { fail(it); return }

                // These are prefix checks only; anything starting with "http" passes the server
                // test.
                if (!config.token.startsWith("sbpa_") || !config.server.startsWith("http")) {
                    fail(PrinterException("That is not a counter printer key"))
                } else {
                    // The reply is sent only after both permission callbacks have run, so a
                    // callback that never fires leaves the request unanswered.
                    main.post {
                        host.requestBluetoothPermission { _ ->
                            // The service starts whether or not either permission was granted.
                            host.requestNotificationPermission { _ ->
                                PrintStationService.start(webView.context, config)
                                succeed(stationStatus())
                            }
                        }
                    }
                }
            }

            "station.stop" -> {
                PrintStationService.stop(webView.context)
                succeed(stationStatus())
            }

            "station.status" -> succeed(stationStatus())

            "station.battery" -> {
                // Fire-and-forget; there's nothing to report back later.
                main.post { host.openBatterySettings() }
                // Replies before the settings page has opened.
                succeed(null)
            }

            // Saves a download from the page to device storage.
            "file.save" -> off(printWorker) {
                JSONObject().put(
                    "savedAs",
                    host.systemPrint.saveFile(
                        args.optString("name", "smartbill-download"),
                        args.optString("mime", "application/octet-stream"),
                        decode(args.getString("data")),
                    ),
                )
            }

            else -> respond(
                false,
                null,
                "The SmartBill app doesn't know \"$method\" — update the app",
                "UNKNOWN_METHOD",
            )
        }
    }

    /**
     * Asks for Bluetooth permission on the main thread, then runs [next] if it was granted or
     * reports a PERMISSION error through [fail] if not.
     */
    private fun withBluetooth(fail: (Throwable) -> Unit, next: () -> Unit) {
        // next runs on the main thread, so callers must hand blocking work to a worker themselves.
        main.post {
            host.requestBluetoothPermission { granted ->
                if (granted) next()
                else fail(
                    PrinterException(
                        "Allow SmartBill to use Bluetooth (Nearby devices) to print to a Bluetooth printer",
                        code = "PERMISSION",
                    )
                )
            }
        }
    }

    /**
     * Everything the counter-printer switch shows: whether it's on, its name, whether it's
     * connected, the last error, how many jobs were printed, and whether battery optimisation
     * still applies to this app.
     */
    private fun stationStatus(): JSONObject {
        val context = webView.context
        val config = PrintStationService.Config.load(context)
        val powerManager = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as restricted.
        val batteryUnrestricted = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        // connected is reported only while a config exists, whatever Status.connected holds.
        return JSONObject()
            .put("on", config != null)
            .put("name", config?.name ?: JSONObject.NULL)
            .put("connected", config != null && PrintStationService.Status.connected)
            .put("error", PrintStationService.Status.lastError ?: JSONObject.NULL)
            .put("printed", PrintStationService.Status.printed)
            .put("batteryRestricted", !batteryUnrestricted)
    }

    private fun toJson(printer: BluetoothPrinting.PairedPrinter): JSONObject =
        JSONObject().put("name", printer.name).put("address", printer.address)

    private fun decode(base64: String): ByteArray {
        // The size limit applies to the decoded bytes, checked after the whole string is decoded.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Caps the size of a single job.
        if (bytes.size > MAX_JOB_BYTES) throw PrinterException("Print job is too large")
        return bytes
    }

    fun shutdown() {
        printWorker.shutdown()
        // Queued print jobs are left to finish, but a running scan is interrupted. The wait is for
        // print jobs only and is capped at two seconds.
        scanWorker.shutdownNow()
        printWorker.awaitTermination(2, TimeUnit.SECONDS)
    }

    companion object {
        const val CHANNEL = "SmartBillNative"

        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        private const val MAX_JOB_BYTES = 20 * 1024 * 1024

        /**
         * The page's origin ("scheme://host[:port]").
         * Uri.port is -1 when the URL names no port, so only an explicit port is included.
         */
        fun originOf(url: String?): String {
            // A null URL falls back to a fixed default origin.
            val uri = Uri.parse(url ?: "https://billing.example")
            val port = uri.port.takeIf { it > 0 }?.let { ":$it" } ?: ""
            return "${uri.scheme}://${uri.host}$port"
        }
    }
}
