/*
 * Coroutine exception handler that logs an uncaught exception's localized message as a warning
 * under the module's log tag and to UdpLogger, then returns without rethrowing it.
 */
package com.bytedance.ttgame.module.udp

import optional.udp.UdpLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class AutoExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag("{gsdk_udp}").w("common Exception!!!!: ${exception.localizedMessage}")

        UdpLogger.log("common Exception!!!!: ${exception.localizedMessage}")
    }
}
