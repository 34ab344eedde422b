// Stand-in for the billing server's print-agent endpoint: a socket.io server (namespace
// /print-agent) on 127.0.0.1. It accepts the key it is given and turns any other away with
// "rejected" {reason} and a server disconnect; it sends "print" and "discover" to the connected
// phone and hands back the phone's ack.
package com.renradex.smartbill.stubs

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class BillingServer(private val acceptedKey: String) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"

    @Volatile private var phone: SocketIOClient? = null

    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = this@BillingServer.port
        setTransports(Transport.WEBSOCKET)
        socketConfig.isReuseAddress = true
    })

    init {
        server.addNamespace("/print-agent").addConnectListener { client ->
            val token = (client.handshakeData.authToken as? Map<*, *>)?.get("token")
            if (token == acceptedKey) {
                phone = client
            } else {
                client.sendEvent("rejected", mapOf("reason" to "this key is not known here"))
                client.disconnect()
            }
        }
        server.start()
    }

    /** Sends [event] to the connected phone and returns its ack. */
    fun ask(event: String, data: Map<String, Any?>? = null): Map<*, *> {
        val client = phone ?: error("no phone is connected")
        val answer = CompletableFuture<Map<*, *>>()
        @Suppress("UNCHECKED_CAST")
        val ack = object : AckCallback<Map<*, *>>(Map::class.java as Class<Map<*, *>>, 30) {
            override fun onSuccess(result: Map<*, *>) {
                answer.complete(result)
            }
        }
        if (data == null) client.sendEvent(event, ack) else client.sendEvent(event, ack, data)
        return answer.get(40, TimeUnit.SECONDS)
    }

    override fun close() = server.stop()
}
