/*
 * Coroutine exception handler that logs an uncaught exception's localized message at info level,
 * labelled as a game exception, under the module's tag and to UdpLogger, and swallows it.
 */
package com.bytedance.ttgame.module.udp

import optional.udp.UdpLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ManualExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag("{gsdk_udp}").i("game Exception!!!!: ${exception.localizedMessage}")
        UdpLogger.log("game Exception!!!!: ${exception.localizedMessage}")
    }
}
