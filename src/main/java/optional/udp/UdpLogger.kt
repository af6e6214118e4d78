package optional.udp

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import org.json.JSONObject

object UdpLogger {
    // forwards the message to the sdk monitor, if that service is present
    @JvmStatic
    fun log(message: String) {
        // If the monitor service is absent, the message is dropped without error.
        ModuleManager.getService(ISdkMonitorLogService::class.java)?.monitorCommonLog(
            "udp_monitor_log",
            JSONObject().apply {
                put("msg", message)
            }
        )
    }
}
