package com.renradex.smartbill

import android.provider.MediaStore
import android.util.Base64
import com.renradex.smartbill.stubs.EngineWebView
import com.renradex.smartbill.stubs.PrintScreen
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SystemPrintTest {
    private val pdf = "%PDF-1.4 a receipt\n%%EOF".toByteArray()

    @Test
    fun printsAPdfUnchanged() {
        val args = JSONObject().put("data", Base64.encodeToString(pdf, Base64.NO_WRAP)).put("jobName", "Bill 42")
        assertEquals(true, Page().call("print.pdf", args).getBoolean("ok"))
        val job = PrintScreen.jobs.last()
        assertEquals("Bill 42", job.name)
        assertArrayEquals(pdf, job.output.readBytes())
    }

    @Test
    fun refusesDataThatIsNotBase64() {
        val reply = Page().call("print.pdf", JSONObject().put("data", "not base64 ~~"))
        assertEquals(false, reply.getBoolean("ok"))
    }

    @Test
    fun printsHtmlWithThePagesOriginAsBaseUrl() {
        val html = "<p>Bill 43</p><img src=\"/logo.png\">"
        val args = JSONObject().put("html", html).put("jobName", "Bill 43")
        assertEquals(true, Page().call("print.html", args).getBoolean("ok"))
        await { PrintScreen.jobs.lastOrNull()?.name == "Bill 43" }
        assertEquals(html, PrintScreen.jobs.last().output.readText())
        assertEquals(Page.ORIGIN, EngineWebView.lastPrinted!!.baseUrl)
    }

    @Test
    fun savesADownloadWhereSavedAsSays() {
        val page = Page()
        val resolver = shadowOf(page.activity.contentResolver)
        val file = ByteArrayOutputStream()
        resolver.registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), file)
        val args = JSONObject().put("name", "bill-44.pdf").put("mime", "application/pdf")
            .put("data", Base64.encodeToString(pdf, Base64.NO_WRAP))
        val savedAs = page.call("file.save", args).getJSONObject("result").getString("savedAs")

        val values = resolver.insertStatements.single().contentValues
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(
            savedAs,
            values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
        )
        assertEquals("Download/bill-44.pdf", savedAs)
        assertArrayEquals(pdf, file.toByteArray())
    }
}
