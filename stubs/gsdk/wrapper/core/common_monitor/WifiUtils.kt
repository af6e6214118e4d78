// Stand-in for the host SDK's Wi-Fi helper.
package gsdk.wrapper.core.common_monitor

import android.content.Context
import android.net.ConnectivityManager

object WifiUtils {
    @Suppress("DEPRECATION")
    fun isWifi(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
}
