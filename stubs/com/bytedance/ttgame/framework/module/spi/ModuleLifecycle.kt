// Stand-in for the host SDK's plug-in entry point: the host calls onInit once per module.
package com.bytedance.ttgame.framework.module.spi

import gsdk.base.SubModuleContext

interface ModuleLifecycle {
    fun onInit(subModuleContext: SubModuleContext)
}
