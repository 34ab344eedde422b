// Stand-in for the system print screen, which Robolectric does not have: it takes the job that
// PrintManager.print receives and runs its adapter (start, layout, write, finish) into a file.
package com.renradex.smartbill.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@Implements(PrintManager::class)
class PrintScreen {
    class Job(val name: String, val output: File)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val output = File.createTempFile("print-", ".out")
        val chosen = attributes ?: PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("default", "default", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        /**
         * The adapter runs on the calling thread before print returns, and no print dialog
         * appears; on a device the print system calls these steps later.
         */
        documentAdapter.onStart()
        documentAdapter.onLayout(null, chosen, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val file = ParcelFileDescriptor.open(
                    output,
                    ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE,
                )
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), file, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<out PageRange>) {
                            file.close()
                            documentAdapter.onFinish()
                            jobs.add(Job(printJobName, output))
                        }
                    })
            }
        }, Bundle())
        /**
         * Gives null, whereas PrintManager.print normally returns the PrintJob it creates.
         */
        return null
    }

    companion object {
        /** The jobs printed so far, oldest first. */
        val jobs = CopyOnWriteArrayList<Job>()
    }
}
