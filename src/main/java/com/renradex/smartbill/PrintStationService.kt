/*
 * Runs a foreground service that loads saved settings, holds a partial wake lock and a wifi lock,
 * and keeps one socket.io websocket open to the server's "/print-agent" namespace. "print" events
 * are decoded from Base64 and sent to a Bluetooth or network printer one at a time on a worker
 * thread, with an optional search for a network printer that changed address. "discover" events
 * run on a separate thread and list networks, network printers and paired Bluetooth devices. Each
 * request is answered through its socket.io acknowledgement with an "ok" flag. Connection state
 * and print counts go into the shared Status object and the ongoing notification.
 */
package com.renradex.smartbill

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.HashSet
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that keeps this phone connected to SmartBill and prints
 * the jobs it receives on a network printer or a paired Bluetooth printer.
 */
class PrintStationService : Service() {

    /**
     * Settings kept in private shared preferences; the service and isOn treat a missing token or
     * server as "not set up".
     */
    data class Config(val server: String, val token: String, val name: String) {
        companion object {
            private const val PREFS = "counter_printer"

            /**
             * Returns null unless both token and server are stored; a missing name falls back to
             * "Counter phone".
             */
            fun load(context: Context): Config? {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val token = prefs.getString("token", null) ?: return null
                val server = prefs.getString("server", null) ?: return null
                return Config(
                    server = server,
                    token = token,
                    name = prefs.getString("name", null) ?: "Counter phone",
                )
            }

            /**
             * apply writes in memory at once and to disk later, so a load right after this already
             * sees the new values.
             */
            fun save(context: Context, config: Config) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("server", config.server)
                    .putString("token", config.token)
                    .putString("name", config.name)
                    .apply()
            }

            /**
             * Removes every key, so load returns null afterwards and a restarted service stops
             * itself.
             */
            fun clear(context: Context) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
            }
        }
    }

    /**
     * Set by connect and cleared only in onDestroy, so repeated start commands never open a second
     * connection.
     */
    private var socket: Socket? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Reached on every start, including the system's sticky restart with a null intent; settings
     * are always reloaded from preferences.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Send printer traffic over the wifi network rather than the default route.
        NetworkPrinting.useWifiOf(this)

        // START_NOT_STICKY keeps the system from recreating a service that has nothing to connect
        // to.
        val config = Config.load(this) ?: run { stopSelf(); return START_NOT_STICKY }
        // A service started with startForegroundService must promote itself to the foreground
        // quickly, so this runs before connecting.
        startInForeground("Connecting to SmartBill…")
        holdLocks()
        if (socket == null) connect(config)
        return START_STICKY
    }

    // Keep the CPU and the wifi radio awake so jobs arriving while the app is
    // in the background are printed without delay.
    @SuppressLint("WakelockTimeout") // released in onDestroy
    private fun holdLocks() {
        // Non-reference-counted locks are acquired once and freed by a single release in
        // onDestroy.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartBill:CounterPrinter")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        if (wifiLock == null) {
            // On API 29 and later the low-latency mode is used; older versions use the
            // high-performance mode instead.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(mode, "SmartBill:CounterPrinter")
                ?.apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun connect(config: Config) {
        val options = IO.Options.builder()
            // Identify this device to the server.
            .setAuth(mapOf(
                "token" to config.token,
                "version" to BuildConfig.VERSION_NAME,
                // Lets the admin tell the shop phones apart.
                "hostname" to "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80),
                "platform" to "android",
            ))
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(2_000)
            .setReconnectionDelayMax(30_000)
            .build()
        val s = IO.socket(URI(config.server.trimEnd('/') + "/print-agent"), options)
        socket = s

        // A successful connect ends any rejection and clears the last error message.
        s.on(Socket.EVENT_CONNECT) {
            rejected = false
            update(connected = true, error = null)
        }
        // While rejected is true the disconnect and connect-error handlers leave this message in
        // place.
        s.on("rejected") { args ->
            rejected = true
            val reason = (args.firstOrNull() as? JSONObject)?.optString("reason").orEmpty()
            update(
                connected = false,
                error = "SmartBill turned this phone away: " +
                    (reason.ifBlank { "no reason given" }) +
                    ". Set the counter printer up again in Settings.",
            )
        }
        // The client retries by itself after network drops; only a server-initiated disconnect
        // needs the manual retry below.
        s.on(Socket.EVENT_DISCONNECT) { args ->
            // The client does not reconnect by itself after the server
            // disconnects it, so schedule a retry.
            if ((args.firstOrNull()?.toString() ?: "") == "io server disconnect") {
                // A rejected phone waits 300 s, any other server disconnect 30 s.
                retryIn(if (rejected) REJECTED_RETRY_MS else DROPPED_RETRY_MS)
            }
            if (!rejected) update(connected = false, error = "Connection lost — reconnecting")
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { if (!rejected) update(connected = false, error = "Can't reach SmartBill — check this phone's internet") }

        s.on("print") { args -> handlePrint(args) }
        s.on("discover") { args -> handleDiscover(args) }

        s.connect()
    }

    /**
     * One thread, so print jobs run in arrival order and two receipts never go to the printers at
     * once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from worker so a slow discovery scan does not hold up printing.
     */
    private val scanner = Executors.newSingleThreadExecutor()
    private var rejected = false
    private var destroyed = false
    /**
     * Holds the pending reconnect thread so retryIn and onDestroy can interrupt it.
     */
    private var retry: Thread? = null

    // Reconnect after a delay, replacing any pending retry. A rejected token
    // waits longer than a dropped connection.
    private fun retryIn(millis: Long) {
        // Interrupting ends the old thread's sleep without reconnecting, so only the newest retry
        // fires.
        retry?.interrupt()
        retry = Thread {
            try { Thread.sleep(millis); socket?.connect() } catch (_: InterruptedException) {}
        }.also { it.start() }
    }

    /**
     * The job is the first argument and the acknowledgement callback the last; the reply is built
     * on the worker thread and always carries "ok".
     */
    private fun handlePrint(args: Array<Any>) {
        val ack = args.lastOrNull() as? Ack
        val job = args.firstOrNull() as? JSONObject
        worker.execute {
            val reply = JSONObject()
            try {
                // Thrown inside the try so a missing job still gets an error reply.
                if (job == null) throw PrinterException("Empty print job")
                // A missing "data" field decodes to an empty array and is reported as an empty
                // job; malformed Base64 throws and becomes an error reply.
                val data = Base64.decode(job.optString("data"), Base64.DEFAULT)
                if (data.isEmpty()) throw PrinterException("Empty print job")
                val host = job.optString("host")
                // Each job says whether it goes to a Bluetooth printer or to
                // a network printer.
                if (job.optString("connection") == "BLUETOOTH") {
                    BluetoothPrinting(this).print(host, data)
                } else {
                    // Jobs without a port use NetworkPrinting.PRINTER_PORT.
                    val port = job.optInt("port", NetworkPrinting.PRINTER_PORT)
                    try {
                        NetworkPrinting.print(host, port, data)
                    } catch (e: PrinterException) {
                        // Only look for a moved printer when the job allows it.
                        if (e.code != CODE_CONNECT || !job.optBoolean("relocate", false)) throw e
                        val known = HashSet<String>()
                        job.optJSONArray("knownHosts")?.let { list ->
                            for (i in 0 until list.length()) known.add(list.optString(i))
                        }
                        // When no printer is found the original connection error is reported, not
                        // a search failure.
                        val found = NetworkPrinting.findMovedPrinter(host, port, known)
                            ?: throw e
                        Log.i(TAG, "printer not at $host — found it at $found")
                        NetworkPrinting.print(found, port, data)
                        // Tell the server where the printer was found.
                        reply.put("host", found)
                    }
                }
                // "ok" is set only after printing returned without throwing, and only then is the
                // printed count raised.
                reply.put("ok", true)
                update(printed = true)
            } catch (t: Throwable) {
                Log.w(TAG, "print failed", t)
                reply.put("ok", false).put("error", t.message ?: "print failed")
            }
            // Without an acknowledgement callback the reply is dropped.
            ack?.call(reply)
        }
    }

    private fun handleDiscover(args: Array<Any>) {
        val ack = args.lastOrNull() as? Ack
        scanner.execute {
            val reply = JSONObject()
            try {
                val (networks, printers) = NetworkPrinting.scan()
                // A Bluetooth failure must not stop the network printers from
                // showing up.
                val bluetooth = runCatching { BluetoothPrinting(this).paired() }.getOrDefault(emptyList())
                reply.put("ok", true)
                    .put("networks", JSONArray(networks.map {
                        JSONObject().put("prefix", it.prefix).put("address", it.address)
                    }))
                    .put("printers", JSONArray(printers.map {
                        JSONObject().put("host", it.host).put("port", it.port)
                    }))
                    .put("bluetooth", JSONArray(bluetooth.map {
                        JSONObject().put("name", it.name).put("address", it.address)
                    }))
            } catch (t: Throwable) {
                reply.put("ok", false).put("error", t.message ?: "scan failed")
            }
            ack?.call(reply)
        }
    }

    /**
     * error uses "" to mean "leave lastError as is", null to clear it and any other text to
     * replace it; for example update(printed = true) changes only the counters.
     */
    private fun update(connected: Boolean? = null, error: String? = "", printed: Boolean = false) {
        synchronized(Status) {
            if (connected != null) Status.connected = connected
            if (error != "") Status.lastError = error
            if (printed) { Status.printed++; Status.lastPrintAt = System.currentTimeMillis() }
        }
        // When disconnected with no stored error the text falls back to "Connecting to
        // SmartBill…".
        val text = if (Status.connected) "Printing for every SmartBill device · ${Status.printed} printed"
                   else Status.lastError ?: "Connecting to SmartBill…"
        synchronized(Status) {
            // Once the service is destroyed nothing is posted, so a job that finishes late leaves
            // no notification behind.
            if (destroyed) return
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, notification(text))
        }
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only on API 26 and later and only once; later calls find it and
        // skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm?.getNotificationChannel(CHANNEL) == null) {
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Counter printer", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Shown while this phone prints for the other SmartBill devices" })
        }
        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // setOnlyAlertOnce keeps the frequent status updates from making sound again.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle("SmartBill counter printer is on")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startInForeground(text: String) {
        // Before API 29 no foreground service type is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(text), type)
    }

    /**
     * Listeners are removed before disconnecting so shutdown does not trigger the disconnect
     * handler's retry or status update.
     */
    override fun onDestroy() {
        retry?.interrupt()
        socket?.off()
        socket?.disconnect()
        socket = null
        // shutdownNow discards queued jobs and interrupts the one running.
        worker.shutdownNow()
        scanner.shutdownNow()
        // Release failures are ignored so the rest of the teardown still runs.
        runCatching { wakeLock?.release() }
        runCatching { wifiLock?.release() }
        // Cleared so the rest of the app does not show a stale connection or error, and the
        // notification a late job may have posted is removed.
        synchronized(Status) { destroyed = true; Status.connected = false; Status.lastError = null }
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Connection state shared with the rest of the app. */
    object Status {
        /**
         * Volatile so other threads see the latest values; the service changes them together under
         * the Status lock.
         */
        @Volatile var connected = false
        @Volatile var lastError: String? = null
        /**
         * Counts successful jobs and is not reset when the service stops.
         */
        @Volatile var printed = 0
        /**
         * Wall-clock milliseconds of the last successful print, 0 before the first.
         */
        @Volatile var lastPrintAt = 0L
    }

    companion object {
        private const val TAG = "CounterPrinter"
        private const val CHANNEL = "counter_printer"
        /**
         * Shared by startForeground and update, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 41
        private const val REJECTED_RETRY_MS = 300_000L
        private const val DROPPED_RETRY_MS = 30_000L

        /**
         * Reports whether settings are saved, not whether a connection is up.
         */
        fun isOn(context: Context): Boolean = Config.load(context) != null

        /**
         * Settings are saved first, so the fresh instance started below loads them after the old
         * instance's onDestroy closed its socket.
         */
        fun start(context: Context, config: Config) {
            Config.save(context, config)
            context.stopService(Intent(context, PrintStationService::class.java))
            // Restart so the new settings replace the old connection.
            ContextCompat.startForegroundService(context, Intent(context, PrintStationService::class.java))
        }

        /**
         * Clearing first means a sticky restart finds no settings and stops itself.
         */
        fun stop(context: Context) {
            Config.clear(context)
            context.stopService(Intent(context, PrintStationService::class.java))
        }
    }
}
