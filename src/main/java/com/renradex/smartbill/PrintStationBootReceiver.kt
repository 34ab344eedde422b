package com.renradex.smartbill

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Restarts the counter-printer service after the phone reboots or the app is updated.
 *
 * No-op when Print Station isn't on — nothing is ever started just because the phone rebooted.
 */
class PrintStationBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        if (!PrintStationService.isOn(context)) return

        // A failure to start the service is dropped rather than thrown out of onReceive.
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, PrintStationService::class.java))
        }
    }
}
