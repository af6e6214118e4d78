/*
 * Module start-up hook: onInit stores the sub-module context in a shared companion field, then
 * looks up the UDP service and initializes it with that context's Android context and config.
 */
package com.bytedance.ttgame.module.udp

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import gsdk.base.SubModuleContext
import kotlin.jvm.JvmField
import kotlin.time.ExperimentalTime

class Lifecycle : ModuleLifecycle {

    companion object {
        @JvmField
        var moduleContext: SubModuleContext? = null
    }

    @ExperimentalTime
    override fun onInit(subModuleContext: SubModuleContext) {
        moduleContext = subModuleContext
        // The !! throws if no IUdpService is registered, and moduleContext has already been set by
        // then.
        val api = ModuleManager.getService(IUdpService::class.java)!!
        api.onInit(subModuleContext.context, subModuleContext.config)
    }
}
