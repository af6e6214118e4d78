// Stand-in for a speed server (a server that can't be had): on 127.0.0.1, sends every datagram
// back to its sender after latencyMillis, as a server some distance away would (a loopback reply
// comes back within the millisecond that a prober's clock can tell).
package servers

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class EchoServer(private val latencyMillis: Long) : AutoCloseable {

    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    private val replies = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    val port: Int = socket.localPort

    init {
        Thread {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (!socket.isClosed) {
                try {
                    socket.receive(packet)
                } catch (e: java.io.IOException) {
                    continue // closed: the loop ends
                }
                val reply = DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress)
                replies.schedule({ socket.send(reply) }, latencyMillis, TimeUnit.MILLISECONDS)
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() {
        replies.shutdownNow()
        socket.close()
    }
}
