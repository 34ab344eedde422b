// Stand-in for the WebView engine's support-library glue, which androidx.webkit loads from the
// WebView class loader and Robolectric does not have. It offers WEB_MESSAGE_LISTENER only, and lets
// a test play the page's part: post a message on a channel from an origin, main frame or not, and
// read the replies the app posts back.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Callable

object SupportLibReflectionUtil {
    private class Listener(val allowedOrigins: List<String>, val listener: InvocationHandler)

    /** Each WebView's message listeners, by the name of the object they put in the page. */
    private val listeners = Collections.synchronizedMap(WeakHashMap<WebView, MutableMap<String, Listener>>())

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { name, args ->
        when (name) {
            "getSupportedFeatures" -> arrayOf(Features.WEB_MESSAGE_LISTENER)
            "createWebView" -> provider(args[0] as WebView)
            else -> throw UnsupportedOperationException(name)
        }
    }

    private fun provider(view: WebView) = handler { name, args ->
        val ofView = listeners.getOrPut(view) { HashMap() }
        when (name) {
            "addWebMessageListener" -> {
                @Suppress("UNCHECKED_CAST")
                ofView[args[0] as String] = Listener((args[1] as Array<String>).toList(), args[2] as InvocationHandler)
            }
            "removeWebMessageListener" -> ofView.remove(args[0] as String)
            else -> throw UnsupportedOperationException(name)
        }
        null
    }

    /**
     * Posts [data] to the object named [channel] from a frame of [origin], as the page's script
     * does, and returns the list the app's replies arrive in. Like the engine, a frame whose origin
     * the listener did not allow has no such object, so nothing reaches the app.
     */
    fun postMessage(view: WebView, channel: String, origin: String, isMainFrame: Boolean, data: String): List<String> {
        val replies = Collections.synchronizedList(ArrayList<String>())
        val target = listeners[view]?.get(channel) ?: return replies
        if (target.allowedOrigins.none { it == "*" || it == origin }) return replies
        val message = handler { name, _ ->
            when (name) {
                "getData" -> data
                "getPorts" -> emptyArray<InvocationHandler>()
                else -> throw UnsupportedOperationException(name)
            }
        }
        var peer: Any? = null
        val replyProxy = handler { name, args ->
            when (name) {
                "postMessage" -> replies.add(args[0] as String).let { null }
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                else -> throw UnsupportedOperationException(name)
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, target.listener)!!
            .onPostMessage(view, message, Uri.parse(origin), isMainFrame, replyProxy)
        return replies
    }

    private fun handler(body: (String, Array<Any?>) -> Any?) =
        InvocationHandler { _, method, args -> body(method.name, args ?: emptyArray()) }
}
