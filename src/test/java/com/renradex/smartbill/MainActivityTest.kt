package com.renradex.smartbill

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheWebAppAndAnswersInfo() {
        val page = Page()
        assertEquals(BuildConfig.APP_URL, shadowOf(page.webView).lastLoadedUrl)
        assertEquals("SmartBill", page.activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_SmartBill, page.activity.applicationInfo.theme)

        val reply = page.call("info")
        assertEquals(1, reply.getInt("id"))
        assertEquals(true, reply.getBoolean("ok"))
        assertEquals("1.2.3", reply.getJSONObject("result").getString("version"))
        assertEquals(7, reply.getJSONObject("result").getInt("versionCode"))
    }
}
