package com.bytedance.ttgame.module.udp

import optional.udp.SpeedServer
import optional.udp.Strategy
import optional.udp.UdpLatencyProber
import optional.udp.UdpLogger
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import timber.log.Timber

internal suspend fun sendLoop(strategy: Strategy, prober: UdpLatencyProber, server: SpeedServer) {
    // With initialDelayMillis 0 the first packet goes out at once; sendCount 3 and interval 100
    // send at roughly 0, 100 and 200 ms.
    val tickerChannel = ticker(delayMillis = strategy.sendInterval.toLong(), initialDelayMillis = 0)
    var waitTickerChannel: ReceiveChannel<Unit>? = null
    try {
        for (i in 0 until strategy.sendCount) {
            tickerChannel.receive()
            Timber.tag("{gsdk_udp}").d("${prober.describe()}:send---> $i")
            UdpLogger.log("${prober.describe()}:send---> $i")
            // A null cmd is sent as an empty payload; i is the packet sequence number.
            prober.sendPacket(server.ip, server.port, strategy.cmd ?: "", i)
        }
        tickerChannel.cancel()
        // wait once more before closing so late replies can still arrive
        waitTickerChannel = ticker(delayMillis = strategy.waitTime)
        // Blocks for one waitTime tick so replies can arrive before the prober is closed.
        waitTickerChannel.receive()
        Timber.tag("{gsdk_udp}").i("${prober.describe()} endSend")
        UdpLogger.log("${prober.describe()} endSend")
        prober.close()
    } finally {
        // A round cancelled while sending or waiting stops its tickers and releases its socket
        // without a report.
        tickerChannel.cancel()
        waitTickerChannel?.cancel()
        prober.socket.close()
    }
}
