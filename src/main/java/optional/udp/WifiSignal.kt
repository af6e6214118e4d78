/*
 * Maps signal readings onto small integer scales; the out-of-range marker from convertAsuToDbm is
 * turned into -1 by getLevelFromRssi.
 */
package optional.udp

import android.content.Context
import android.net.wifi.WifiManager

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService

object WifiSignal {

    val level: Int
        get() {
            // The !! throws if getService returns null.
            val wifiManager = (ModuleManager.getService(IMainInternalService::class.java)!!
                .appContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
            val info = wifiManager.connectionInfo

            // Five buckets give a level from 0 to 4.
            return  WifiManager.calculateSignalLevel(info.rssi, 5)
        }

    fun convertAsuToDbm(asuLevel: Int): Int {
        if (asuLevel <= 31 && asuLevel >= 0) {
            // Example: ASU 31 gives -51 dBm, and ASU 0 gives -113.
            return 2 * asuLevel - 113
        }
        return Integer.MAX_VALUE
    }

    fun getLevelFromRssi(rssi: Int): Int {
        return when {
            rssi == Integer.MAX_VALUE -> -1
            // Example: -80 fails the -75 check but meets -85, so it gives 3.
            rssi >= -75 -> 4
            rssi >= -85 -> 3
            rssi >= -95 -> 2
            rssi >= -100 -> 1
            else -> 0
        }
    }
}
