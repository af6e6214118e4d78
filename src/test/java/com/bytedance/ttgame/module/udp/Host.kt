/*
 * Builds a test host for the module. Building it starts the echo and silent speed servers and a
 * strategy server with one strategy per scene. It also sets the device's network, Wi-Fi, power,
 * process and traffic state, and registers the host's services. A test then calls start to load
 * the module, and calls runUntil to drive the main looper while sockets and servers work in real
 * time. reports and monitorMessages read what the module logged. close cancels the module's jobs
 * and clears the shared state that outlives one Host, so each test must close it.
 */
package com.bytedance.ttgame.module.udp

import android.app.Application
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkInfo
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.MainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.main.internal.sdkmonitor.SdkMonitorLogService
import com.bytedance.ttgame.main.internal.settings.GsdkSettingsService
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.module.udp.api.IUdpService
import gsdk.base.SubModuleContext
import java.net.DatagramSocket
import java.time.Duration
import optional.udp.PerfMonitor
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWifiInfo
import servers.EchoServer
import servers.StrategyServer

/**
 * Plays the host SDK's part under Robolectric: the strategy and echo servers on loopback, the
 * device's state through Robolectric's shadows, the host's services in ModuleManager, and the
 * module's start through its ModuleLifecycle.
 */
class Host(
    settings: JSONObject = settings(),
    scenes: List<String> = listOf("common", "game"),
    begin: Long = System.currentTimeMillis() - 60_000,
) : AutoCloseable {

    val app: Application = RuntimeEnvironment.getApplication()
    val echo = EchoServer(latencyMillis = 20)
    /** A loopback port where nothing answers. */
    val silentPort = DatagramSocket().use { it.localPort }
    /**
     * Properties initialize in declaration order, so strategyData can read echo.port and
     * silentPort here; moving this line above them would break that. A scene left out of scenes
     * gets a status 1 answer with no data.
     */
    val strategyServer = StrategyServer(scenes.associateWith { strategyData(it, begin) })
    /**
     * Every sendLog event lands in main.logs, which reports filters.
     */
    val main = MainInternalService(app)
    val monitor = SdkMonitorLogService()

    /**
     * The module finds these services through ModuleManager when start runs, so they are
     * registered here, before any start.
     */
    init {
        // a 60 Hz display whose frames come with the clock
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Connected Wi-Fi is the active network, so a Wi-Fi check on the active network's type
        // holds.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        // With -60, the level that reportsFollowTheDeviceState expects is
        // WifiManager.calculateSignalLevel(-60, 5).
        setRssi(RSSI)
        shadowOf(app.getSystemService(PowerManager::class.java)).apply {
            // Power-save mode makes NetworkMonitor.getCpuMode return 1, and MODERATE is the
            // thermal status that GpuModeMonitor reads at its init.
            setIsPowerSaveMode(true)
            setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        }
        ShadowProcess.setPid(PID) // the app's row in src/test/bin/top
        // NetworkStatsManager reaches DeviceNetworkStats through this binder name; RulesTest marks
        // it unavailable to make the query fail.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, DeviceNetworkStats())

        ModuleManager.registerService(IMainInternalService::class.java, main)
        ModuleManager.registerService(ISdkMonitorLogService::class.java, monitor)
        ModuleManager.registerService(IGsdkSettingsService::class.java, GsdkSettingsService(settings))
        ModuleManager.registerService(IRetrofitService::class.java, RetrofitService())
    }

    /**
     * Replaces the connection info with a fresh one carrying rssi, so the next signal sample sees
     * the new value.
     */
    fun setRssi(rssi: Int) = shadowOf(app.getSystemService(WifiManager::class.java))
        .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(rssi) })

    /**
     * The first call loads UdpService through ServiceLoader and ModuleManager caches it, so every
     * later call gives the same instance until close clears ModuleManager.
     */
    val udp: UdpService get() = ModuleManager.getService(IUdpService::class.java) as UdpService

    /** Loads the module's ModuleLifecycle, as the host SDK does, and starts it. */
    fun start() {
        // No one registers ModuleLifecycle, so this finds it through META-INF/services. SdkConfig
        // carries the strategy server's base URL, which BaseUrlProvider hands to the module.
        ModuleManager.getService(ModuleLifecycle::class.java)!!
            .onInit(SubModuleContext(app, SdkConfig(strategyServer.baseUrl)))
    }

    /**
     * Keeps only events of type udp; a null strategyId keeps them all, and any other value keeps
     * those whose strategy_id matches.
     */
    fun reports(strategyId: Int? = null): List<JSONObject> = main.logs
        .filter { it.first == "udp" && (strategyId == null || it.second.getInt("strategy_id") == strategyId) }
        .map { it.second }

    fun monitorMessages(): List<String> = monitor.logs.map { it.second.getString("msg") }

    /** Runs the main looper in step with real time until [done] holds or [timeoutMillis] pass. */
    fun runUntil(timeoutMillis: Long, done: () -> Boolean = { false }): Boolean {
        // Each pass advances the looper's clock by the real time that passed. For example, a 10 ms
        // sleep that took 12 ms idles it for 12 ms, so delays posted on the main looper come due
        // at about their real moments.
        var now = System.currentTimeMillis()
        val end = now + timeoutMillis
        while (now < end) {
            if (done()) return true
            // The sleep gives the socket and server threads real time to run between checks.
            Thread.sleep(10)
            val last = now
            now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        }
        // One last check after the deadline, so a condition met during the final step still
        // counts.
        return done()
    }

    /**
     * The jobs are cancelled first, so no coroutine keeps probing into the next test.
     * PerfMonitor's samples and ModuleManager's services live in objects that outlive this Host,
     * so they are cleared here. Reading udp loads the module's service if no test touched it.
     */
    override fun close() {
        udp.mJobAuto?.cancel()
        udp.mJobManually?.cancel()
        PerfMonitor.clearCpuUsages()
        PerfMonitor.clearSignalLevels()
        PerfMonitor.clearTrafficBytes()
        PerfMonitor.clearFpsValues()
        ModuleManager.clear()
        echo.close()
        strategyServer.close()
    }

    /**
     * A scene named common gets id 1, and any other scene gets 2. The window runs from begin to
     * begin plus 600000 ms; the default begin is a minute ago, which puts now inside it. Region 1
     * is the echo server and region 2 the silent port.
     */
    private fun strategyData(scene: String, begin: Long) = """
        {"strategy":{"id":${if (scene == "common") COMMON else GAME},"name":"$scene",
         "begin_timestamp":"$begin","end_timestamp":"${begin + 600_000}","cmd":"ping",
         "send_interval":50,"send_count":3,"test_interval":1500,"wait_time":300,
         "system_info_interval":1000,"fps_interval":1000},
         "speed_svr_list":[{"region_id":1,"ip":"127.0.0.1","port":${echo.port}},
                           {"region_id":2,"ip":"127.0.0.1","port":$silentPort}]}
    """

    /** The device's traffic counters, served where NetworkStatsManager asks for them. */
    private class DeviceNetworkStats : INetworkStatsService.Default() {
        override fun openSessionForUsageStats(flags: Int, callingPackage: String?) = object : INetworkStatsSession.Default() {
            override fun getDeviceSummaryForNetwork(template: NetworkTemplate, start: Long, end: Long): NetworkStats {
                // A Wi-Fi template gets 3000 received and 1000 sent bytes, and any other template
                // gets 400 and 100. NetworkTraffic sums Wi-Fi and mobile, so it sees
                // 3000+1000+400+100 = 4500.
                val (rx, tx) = if (template.matchRule == NetworkTemplate.MATCH_WIFI) WIFI_BYTES else MOBILE_BYTES
                return NetworkStats(SystemClock.elapsedRealtime(), 1).insertEntry("iface0", rx, 1, tx, 1)
            }
        }
    }

    companion object {
        const val COMMON = 1
        const val GAME = 2
        const val RSSI = -60
        const val PID = 4242
        /** What src/test/bin/top shows for the app, summed over cores. */
        const val TOP_CPU = 40.0f
        /** The fields of every report; a game report adds eid. */
        val REPORT_KEYS = listOf(
            "strategy_id", "ip", "port", "region_id", "lost", "min", "max", "average", "std_rtt", "score",
            "battle_id", "game_svr_ip", "cpu_mode", "gpu_mode", "dbm", "cpu_usage", "net_packets", "fps"
        )
        /**
         * Each pair is received bytes to sent bytes.
         */
        val WIFI_BYTES = 3000L to 1000L
        val MOBILE_BYTES = 400L to 100L

        /**
         * common=false switches off the automatic loop, and dbm=false switches off the dbm sample
         * list.
         */
        fun settings(common: Boolean = true, dbm: Boolean = true) = JSONObject(
            """{"gsdk_diagnosis_setting":{"common":$common,"scene":true,"sys_info":
               {"cpu_usage":true,"dbm":$dbm,"fps":true,"net_packets":true,"gpu_mode":true}}}"""
        )
    }
}
