package optional.udp

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager

object NetworkTraffic {

    /**
     * Bytes the device received plus sent over Wi-Fi and mobile between startMillis and endMillis.
     */
    fun getBytes(context: Context, startMillis: Long, endMillis: Long): Long {
        val statsManager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        return listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE).sumOf { type ->
            statsManager.querySummaryForDevice(type, null, startMillis, endMillis)
                ?.let { it.rxBytes + it.txBytes } ?: 0L
        }
    }
}
