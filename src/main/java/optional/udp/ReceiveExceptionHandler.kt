/*
 * Logs exceptions that end the receive loop's coroutine to both the debug log and the monitor log,
 * tagged with the prober's describe() id. Socket exceptions are not logged, since closing the
 * socket ends the loop that way.
 */
package optional.udp

import java.net.SocketException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ReceiveExceptionHandler(private val prober: UdpLatencyProber) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // closing the socket ends the receive loop with a SocketException
        if (exception !is SocketException) {
            Timber.tag("{gsdk_udp}").w("${prober.describe()} receiveMessage:Caught $exception")
            UdpLogger.log("${prober.describe()} receiveMessage:Caught $exception")
        }
    }
}
