/*
 * Each test builds a Host, starts the module as the host would, and waits with runUntil, in real
 * time, for reports or monitor messages. The assertions read the main event log, the monitor log
 * and the strategy server's request log, and they cover automatic and manual probing, ending a
 * manual run, the settings switches, device state in reports, the monitor log and failed fetches.
 */
package com.bytedance.ttgame.module.udp

import android.net.wifi.WifiManager
import android.os.PowerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of the module, started as the host starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * Waits up to 10 s for a report of strategyId from port, fails the assertion if none comes,
     * and returns the first one.
     */
    private fun Host.awaitReport(strategyId: Int, port: Int): JSONObject {
        assertTrue(runUntil(10_000) { reports(strategyId).any { it.getInt("port") == port } })
        return reports(strategyId).first { it.getInt("port") == port }
    }

    /** Receive loops blocked on a prober's open socket, this test's and any earlier one's. */
    private fun openProbers(): Int = Thread.getAllStackTraces().values
        .count { stack -> stack.any { it.className.startsWith("optional.udp.UdpLatencyProber\$receiveLoop") } }

    /**
     * The echo server answers every probe, so its loss is 0, while the silent port answers none,
     * so its loss is 1.0. An automatic fetch sends an empty ip, and the single request shows one
     * fetch over the wait.
     */
    @Test
    fun automaticProbingReportsEachSpeedServer() = Host().use { host ->
        host.start()
        val echo = host.awaitReport(Host.COMMON, host.echo.port)
        val silent = host.awaitReport(Host.COMMON, host.silentPort)
        assertEquals(0.0, echo.getDouble("lost"), 0.0)
        assertEquals(1.0, silent.getDouble("lost"), 0.0)
        for (key in Host.REPORT_KEYS) assertTrue(key, echo.has(key))
        assertEquals(listOf("scene=common&ip="), host.strategyServer.requests)
    }

    /**
     * Neither a blank address nor an empty tag may reach the strategy server. A valid call then
     * fetches the game scene with its address, and its report carries the tag, the address and an
     * eid stamped during the call.
     */
    @Test
    fun manualProbingCarriesTheTagAndRefusesABlankAddressOrTag() = Host(scenes = listOf("game")).use { host ->
        host.start()
        host.udp.startManually(" ", "battle-7")
        // Gives a refused call time to reach the strategy server if it had gone out.
        host.runUntil(300)
        host.udp.startManually("127.0.0.1", "")
        host.runUntil(300)
        assertTrue(host.strategyServer.requests.none { it.startsWith("scene=game") })

        val before = System.currentTimeMillis()
        host.udp.startManually("127.0.0.1", "battle-7")
        val report = host.awaitReport(Host.GAME, host.echo.port)
        assertEquals("scene=game&ip=127.0.0.1", host.strategyServer.requests.last())
        assertEquals("battle-7", report.getString("battle_id"))
        assertEquals("127.0.0.1", report.getString("game_svr_ip"))
        assertTrue(report.getLong("eid") in before..System.currentTimeMillis())
    }

    @Test
    fun endManuallyStopsTheManualRun() = Host(scenes = listOf("game")).use { host ->
        host.start()
        // openProbers counts receive-loop threads across the whole JVM, so the count taken before
        // starting is the baseline.
        val open = openProbers()
        host.udp.startManually("127.0.0.1", "battle-7")
        host.awaitReport(Host.GAME, host.echo.port)
        // ends the run in the middle of its next round
        val firstSends = host.monitorMessages().count { it.endsWith(":send---> 0") }
        // The count of first sends grows once a new round has begun, so endManually lands inside
        // that round.
        assertTrue(host.runUntil(3_000) { host.monitorMessages().count { it.endsWith(":send---> 0") } > firstSends })
        host.udp.endManually()
        val reports = host.reports(Host.GAME).size
        // 3500 ms is more than twice the strategy's test_interval of 1500, so a surviving loop
        // would have reported again.
        host.runUntil(3_500) // more than two test intervals
        assertEquals(reports, host.reports(Host.GAME).size)
        // No receive loop may remain beyond those open before this run.
        assertTrue(openProbers() <= open)
    }

    /**
     * With common off, the strategy is still fetched once, but no report follows.
     */
    @Test
    fun commonSwitchOffStopsTheAutomaticLoop() = Host(Host.settings(common = false)).use { host ->
        host.start()
        host.runUntil(3_000)
        assertEquals(listOf("scene=common&ip="), host.strategyServer.requests)
        assertEquals(0, host.reports().size)
    }

    /**
     * With dbm off, the dbm list is empty while the other lists, such as net_packets, are still
     * filled.
     */
    @Test
    fun sysInfoSwitchOffLeavesItsListEmpty() = Host(Host.settings(dbm = false)).use { host ->
        host.start()
        val report = host.awaitReport(Host.COMMON, host.echo.port)
        assertEquals(0, report.getJSONArray("dbm").length())
        assertTrue(report.getJSONArray("net_packets").length() > 0)
    }

    /**
     * 4500 is the sum of Host's Wi-Fi and mobile bytes. The expected cpu_usage divides top's
     * figure, summed over cores, by the core count; for example, 40 on 8 cores gives 5.0.
     * Power-save mode gives cpu_mode 1.
     */
    @Test
    fun reportsFollowTheDeviceState() = Host().use { host ->
        host.start()
        val first = host.awaitReport(Host.COMMON, host.echo.port)
        val level = WifiManager.calculateSignalLevel(Host.RSSI, 5)
        assertEquals(level, first.getJSONArray("dbm").getInt(0))
        assertEquals(4500L, first.getJSONArray("net_packets").getLong(0))
        val cores = Runtime.getRuntime().availableProcessors()
        assertEquals(Host.TOP_CPU / cores, first.getJSONArray("cpu_usage").getDouble(0).toFloat(), 1e-4f)
        assertEquals(1, first.getInt("cpu_mode"))
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, first.getInt("gpu_mode"))

        // These changes come after the first report, so a later report must show cpu_mode 0 and
        // SEVERE.
        shadowOf(host.app.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(false)
            setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        }
        val count = host.reports().size
        assertTrue(host.runUntil(10_000) { host.reports().size > count })
        val later = host.reports().last()
        assertEquals(0, later.getInt("cpu_mode"))
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, later.getInt("gpu_mode"))
    }

    @Test
    fun diagnosticLogReachesTheMonitor() = Host().use { host ->
        host.start()
        assertTrue(host.runUntil(5_000) { "start common fetchConfig" in host.monitorMessages() })
        // Every monitor entry goes under the name udp_monitor_log.
        assertTrue(host.monitor.logs.all { it.first == "udp_monitor_log" })
    }

    /**
     * With the strategy server closed before start, both the automatic common fetch and the manual
     * game fetch fail. The test expects a logged Exception message for each scene, and no failure
     * reaching the test thread.
     */
    @Test
    fun coroutineFailuresAreLoggedAndSwallowed() = Host().use { host ->
        host.strategyServer.close()
        host.start()
        host.udp.startManually("127.0.0.1", "battle-7")
        assertTrue(host.runUntil(5_000) {
            host.monitorMessages().let { messages ->
                messages.any { it.startsWith("common Exception!!!!") } && messages.any { it.startsWith("game Exception!!!!") }
            }
        })
    }
}
