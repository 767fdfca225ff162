/*
 * Reacts to each connectivity-change broadcast by starting two background threads. One thread,
 * when the service has internet, fetches a time difference and stores it as the account's time
 * adjustment. The other runs NetworkRefreshTask with this receiver. Any exception while starting
 * them is printed and swallowed.
 */
package com.elvalio.itelmobiledialer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import common.app.core.utils.PhoneFormat
import common.app.core.utils.AppLog
import common.app.core.prefs.AccountInfo

class ConnectivityReceiver(val service: DialerService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val timeDifThread = Thread {
                    if (PhoneFormat.hasInternet(service)) {
                        val timeDif = PhoneFormat.fetchTimeDifference()
                        // A zero difference is not stored, so the previously saved adjustment
                        // stays in effect.
                        if (timeDif != 0L) {
                            AccountInfo.putLong("time_adjustment", timeDif)
                            AppLog.debug("SntpClient", "Time difference: " + AccountInfo.getTimeAdjustment())
                        }
                    }
                }
                timeDifThread.start()

                val networkRefreshThread = Thread(NetworkRefreshTask(this))
                networkRefreshThread.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
