// Stand-in for the WebView engine's share of a WebView under Robolectric: the class loader that
// androidx.webkit finds the engine glue in (SupportLibReflectionUtil), and the renderer finishing a
// page load (the WebViewClient hears onPageFinished) and printing the page it loaded.
package com.renradex.smartbill.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.FileOutputStream

@Implements(WebView::class)
class EngineWebView : ShadowWebView() {

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    /** An adapter that writes the page as it was loaded. */
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        val page = lastLoadDataWithBaseURL
        lastPrinted = page
        return object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback, extras: Bundle?,
            ) = callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).build(), true)

            override fun onWrite(
                pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                FileOutputStream(destination.fileDescriptor).use { it.write(page?.data.orEmpty().toByteArray()) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
    }

    companion object {
        /** The page that last went to print, with the base URL it was loaded with. */
        @Volatile var lastPrinted: LoadDataWithBaseURL? = null

        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = EngineWebView::class.java.classLoader!!
    }
}
