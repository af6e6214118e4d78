package optional.udp

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import timber.log.Timber

object NetworkTraffic {

    /**
     * Bytes the device received plus sent over Wi-Fi and mobile between startMillis and endMillis;
     * 0 where the device refuses its statistics (without usage access it throws SecurityException).
     */
    fun getBytes(context: Context, startMillis: Long, endMillis: Long): Long {
        return try {
            val statsManager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
            // Host's counters give Wi-Fi 3000 + 1000 and mobile 400 + 100, so 4500 in all; a null
            // summary counts 0.
            listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE).sumOf { type ->
                statsManager.querySummaryForDevice(type, null, startMillis, endMillis)
                    ?.let { it.rxBytes + it.txBytes } ?: 0L
            }
        } catch (e: Exception) {
            // Every Exception is caught, not only SecurityException, so the caller always gets a
            // number.
            Timber.tag("{gsdk_udp}").w(e.localizedMessage)
            UdpLogger.log("{gsdk_udp}:Caught ${e.localizedMessage}")
            0L
        }
    }
}
