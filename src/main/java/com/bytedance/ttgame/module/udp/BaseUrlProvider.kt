package com.bytedance.ttgame.module.udp

/**
 * instance() throws IllegalStateException until Lifecycle.onInit has set moduleContext.
 */
object BaseUrlProvider {

    /**
     * The strategy service's base URL, from the host's config handed to the module at onInit.
     */
    fun instance(): String =
        checkNotNull(Lifecycle.moduleContext) { "Lifecycle.onInit has not run" }.config.strategyBaseUrl
}
