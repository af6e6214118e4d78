/*
 * Logs every exception that ends a send coroutine, such as a failed host lookup or socket send, to
 * the debug log and monitor log under the prober's id.
 */
package optional.udp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class SendExceptionHandler(private val prober: UdpLatencyProber) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag("{gsdk_udp}").w("${prober.describe()} :Caught $exception")
        UdpLogger.log("${prober.describe()} :Caught $exception")
    }

}
