/*
 * Keeps the device's latest thermal status and hands it out as the GPU mode. init reads it once
 * from PowerManager and then a thermal listener keeps it current. Before init, getGpuMode returns
 * -1.
 */
package optional.udp

import android.content.Context
import android.os.PowerManager
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService

object GpuModeMonitor {

    /**
     * The latest thermal status; -1 until init is called.
     */
    @Volatile
    private var thermalStatus = -1

    fun init() {
        val powerManager = ModuleManager.getService(IMainInternalService::class.java)!!
            .appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        thermalStatus = powerManager.currentThermalStatus
        powerManager.addThermalStatusListener { status -> thermalStatus = status }
    }

    fun getGpuMode(): Int = thermalStatus
}
