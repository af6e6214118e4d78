/*
 * Checks the rules under the jobs: the strategy window, a status with no data, refused traffic
 * statistics, the Wi-Fi signal conversions, PerfMonitor's sample window and trimming, and how one
 * prober turns loss and delays into a report. Tests that need a module or device state build a
 * Host, while the unit checks call the objects directly.
 */
package com.bytedance.ttgame.module.udp

import android.net.wifi.WifiManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import optional.udp.PerfMonitor
import optional.udp.SpeedServer
import optional.udp.Strategy
import optional.udp.UdpLatencyProber
import optional.udp.WifiSignal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A begin one hour ahead puts now outside the window that runs from begin to begin plus ten
     * minutes, so the config is refused and nothing is probed.
     */
    @Test
    fun strategyOutsideItsWindowProbesNothing() =
        Host(begin = System.currentTimeMillis() + 3_600_000).use { host ->
            host.start()
            assertTrue(host.runUntil(5_000) { "Config is not valid" in host.monitorMessages() })
            assertEquals(0, host.reports().size)
        }

    /**
     * With no scenes, the server answers status 1 with no data. The auto job must complete
     * normally, not by cancellation, and log the code and message with no Exception.
     */
    @Test
    fun nonZeroStatusWithoutDataEndsTheRunQuietly() = Host(scenes = emptyList()).use { host ->
        host.start()
        assertTrue(host.runUntil(5_000) { host.udp.mJobAuto!!.isCompleted })
        assertFalse(host.udp.mJobAuto!!.isCancelled)
        assertTrue("getConfig: code is 1,message is no strategy for scene common" in host.monitorMessages())
        assertTrue(host.monitorMessages().none { "Exception" in it })
        assertEquals(0, host.reports().size)
    }

    @Test
    fun refusedTrafficStatisticsCountZeroAndProbingGoesOn() = Host().use { host ->
        ShadowServiceManager.setServiceAvailability("netstats", false)
        host.start()
        assertTrue(host.runUntil(10_000) { host.reports(Host.COMMON).size >= 2 })
        assertEquals(0L, host.reports().first().getJSONArray("net_packets").getLong(0))
    }

    @Test
    fun wifiSignalBounds() {
        // Per these checks, asu 0 gives -113 and 31 gives -51, and anything outside 0..31 gives
        // Int.MAX_VALUE. That value in turn gives level -1.
        assertEquals(-113, WifiSignal.convertAsuToDbm(0))
        assertEquals(-51, WifiSignal.convertAsuToDbm(31))
        assertEquals(Int.MAX_VALUE, WifiSignal.convertAsuToDbm(-1))
        assertEquals(Int.MAX_VALUE, WifiSignal.convertAsuToDbm(32))
        assertEquals(-1, WifiSignal.getLevelFromRssi(Int.MAX_VALUE))
        // The level boundaries sit between -75/-76, -85/-86, -95/-96 and -100/-101, with levels
        // from 4 down to 0.
        assertEquals(
            listOf(4, 3, 3, 2, 2, 1, 1, 0),
            listOf(-75, -76, -85, -86, -95, -96, -100, -101).map { WifiSignal.getLevelFromRssi(it) }
        )
    }

    /**
     * PerfMonitor is a shared object; Host.close clears its samples afterwards.
     */
    @Test
    fun perfMonitorKeepsTheNewestWindowAndTrimsAtFiveTimes() = Host().use { host ->
        val rssis = listOf(-100, -80, -55)
        PerfMonitor.setMaxSamples(2)
        for (rssi in rssis) {
            host.setRssi(rssi)
            PerfMonitor.recordSignalLevel()
        }
        val levels = rssis.map { WifiManager.calculateSignalLevel(it, 5) }
        // With a maximum of 2, only the newest two of the three levels come back.
        assertEquals(JSONArray(levels.takeLast(2)).toString(), PerfMonitor.getSignalLevels().toString())

        // trimSamples leaves all 9, since 9 is below 5 × 2 = 10; raising the maximum to 20 lets
        // getSignalLevels show all of them.
        repeat(6) { PerfMonitor.recordSignalLevel() } // 9 samples, under five times 2
        PerfMonitor.trimSamples()
        PerfMonitor.setMaxSamples(20)
        assertEquals(9, PerfMonitor.getSignalLevels().length())

        PerfMonitor.setMaxSamples(2)
        // At 10 samples, five times the maximum of 2, trimSamples cuts the list to the newest 2.
        PerfMonitor.recordSignalLevel() // 10 samples: trimmed to the newest 2
        PerfMonitor.trimSamples()
        PerfMonitor.setMaxSamples(20)
        assertEquals(2, PerfMonitor.getSignalLevels().length())
    }

    /**
     * The four probes go out back to back, and the server thread handles them in turn, sleeping 30
     * ms before each reply, so replies come at about 30, 60 and 90 ms. Loss is 1/4 = 0.25, the
     * average is 60, the spread is sqrt((900+0+900)/3) ≈ 24.5, and the score is 0.75 × (100 −
     * 60/10) = 70.5.
     */
    @Test
    fun reportScoresLossAndDelays() = Host().use { host ->
        // answers the first three probes 30, 60 and 90 ms after they were all sent; never seq 3
        DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { server ->
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(128), 128)
                while (true) {
                    try {
                        server.receive(packet)
                        // Skipping seq 3 loses exactly one of the four probes.
                        if (JSONObject(String(packet.data, 0, packet.length)).getInt("seq") == 3) continue
                        Thread.sleep(30)
                        // The reply gets its own copy, because the next receive reuses packet's
                        // buffer.
                        server.send(DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress))
                    } catch (e: IOException) {
                        // receive throws once use closes the socket, which ends the thread.
                        break
                    }
                }
            }
            val prober = UdpLatencyProber(Strategy(id = 9), SpeedServer(3, "127.0.0.1", server.localPort), "", "", 0)
            // The receive loop starts before any send, so no early reply is missed.
            prober.receiveLoop()
            repeat(4) { prober.sendPacket("127.0.0.1", server.localPort, "ping", it) }
            // 400 ms leaves room past the last reply at about 90 ms.
            Thread.sleep(400)
            prober.close()
        }
        // Once close returns, exactly one report for strategy 9 is expected, and built this way it
        // carries no eid.
        val report = host.reports(9).single()
        val average = report.getDouble("average")
        assertEquals(0.25, report.getDouble("lost"), 0.0)
        assertEquals(60.0, average, 10.0)
        assertEquals(24.5, report.getDouble("std_rtt"), 8.0)
        assertEquals(0.75 * (100 - average / 10), report.getDouble("score"), 1e-9)
        assertFalse(report.has("eid"))
    }
}
