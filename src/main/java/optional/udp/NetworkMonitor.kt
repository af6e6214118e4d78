package optional.udp

import android.content.Context
import android.os.PowerManager
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService

object NetworkMonitor {

    /**
     * Null until init, and then getCpuMode reports 0.
     */
    private var powerManager: PowerManager? = null

    /**
     * The !! throws NullPointerException if IMainInternalService is not registered in
     * ModuleManager.
     */
    fun init() {
        powerManager = ModuleManager.getService(IMainInternalService::class.java)!!
            .appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    /**
     * The device's CPU power mode: 1 while it is in power-save mode, else 0.
     */
    fun getCpuMode(): Int = if (powerManager?.isPowerSaveMode == true) 1 else 0
}
