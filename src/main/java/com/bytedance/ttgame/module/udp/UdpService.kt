/*
 * Runs UDP latency probing and performance sampling in the app's main process only. onInit reads
 * remote on/off flags and starts the network and GPU monitors. It then launches an automatic job
 * that fetches the "common" strategy, sizes the PerfMonitor sample buffers, starts a one-second
 * sampling loop, and on every testInterval tick starts a prober for each speed server.
 * startManually does the same with the "game" strategy plus a tag and address, but starts no
 * sampling loop; endManually cancels that job. The enable flags and both interval fields are
 * shared mutable state: the settings callback and both jobs write them, and the loops read them on
 * every tick.
 */
package com.bytedance.ttgame.module.udp

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.module.udp.net.UdpApi
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import optional.udp.GpuModeMonitor
import optional.udp.NetworkMonitor
import optional.udp.PerfMonitor
import optional.udp.SpeedServer
import optional.udp.Strategy
import optional.udp.StrategyData
import optional.udp.UdpLatencyProber
import optional.udp.UdpLogger
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ticker
import org.json.JSONObject
import timber.log.Timber

class UdpService : IUdpService {

    /**
     * Resolved on the first fetchConfig call and reused for every later request.
     */
    private val baseUrl by lazy { BaseUrlProvider.instance() }

    /**
     * Set only after the main-process check passes, so a call from another process leaves it
     * false.
     */
    var initialized = false
    /**
     * All flags default to true and keep that value unless the settings callback overwrites them;
     * the loops read them on each tick, so a change takes effect at the next tick.
     */
    var enableCommon = true
    var enableScene = true
    var enableCpuUsage = true
    var enableDbm = true
    var enableFps = true
    var enableNetPackets = true
    var enableGPUMode = true


    var mJobManually: Job? = null
    var mJobAuto: Job? = null
    /**
     * Seconds derived from milliseconds by integer division, so 1500 ms gives 1 and 500 ms gives
     * 0, which switches sampling off in startMonitor; both jobs write these fields, and the last
     * fetch to finish wins.
     */
    var systemInfoInterval = 0
    var fpsInterval = 0

    @ExperimentalCoroutinesApi
    @ExperimentalTime
    @ObsoleteCoroutinesApi
    override fun onInit(app: Context?, sdkConfig: SdkConfig?) {

        // 仅主进程
        if (!ProcessUtils.isInMainProcess(app)) return

        if (initialized) return
        initialized = true
        Timber.tag("{gsdk_udp}").i("onInit")
        // enableGPUMode is read a few lines below, so it reflects remote settings only if this
        // callback has already run by then.
        fetchSettings(app)

        NetworkMonitor.init()

        if (enableGPUMode) {
            GpuModeMonitor.init()
        }

        // Handle coroutines
        mJobAuto?.takeIf { it.isActive }?.cancel()
        // Starts on the Main dispatcher; fetchConfig itself switches to IO for the network call.
        mJobAuto = CoroutineScope(Dispatchers.Main).launch(AutoExceptionHandler(CoroutineExceptionHandler.Key)) {
            Timber.tag("{gsdk_udp}").i("start common fetchConfig")
            UdpLogger.log("start common fetchConfig")
            // A null strategy ends the job before any monitor or prober starts.
            val strategyData = fetchConfig(0) ?: return@launch

            systemInfoInterval = strategyData.strategy.systemInfoInterval / 1000
            fpsInterval = strategyData.strategy.fpsInterval / 1000

            if (strategyData.strategy.systemInfoInterval != 0) {
                // The zero check avoids division by zero; for example, 5000 ms gives 60000 / 5000
                // = 12 samples, which is one minute of history.
                PerfMonitor.setMaxSamples(60 * 1000 / strategyData.strategy.systemInfoInterval)
            }
            if (strategyData.strategy.fpsInterval != 0) {
                PerfMonitor.setMaxFpsSamples(60 * 1000 / strategyData.strategy.fpsInterval)
            }
            Timber.tag("{gsdk_udp}").i("strategyData:$strategyData")
            UdpLogger.log("strategyData:$strategyData")
            // Launched as a child of this job, so cancelling mJobAuto also stops the sampling
            // loop.
            startMonitor(this@launch, strategyData.strategy)
            // An initial delay of 0 makes the first round of probes start at once, then every
            // testInterval milliseconds.
            val tickerChannel = ticker(strategyData.strategy.testInterval, 0)
            while (!tickerChannel.isClosedForReceive) {
                tickerChannel.receive()
                // The time window is rechecked on every tick; once outside it, the loop ends for
                // good rather than pausing.
                if (!validConfig(strategyData.strategy)) {
                    Timber.tag("{gsdk_udp}").i("Config is not valid")
                    UdpLogger.log("Config is not valid")
                    tickerChannel.cancel()
                    return@launch
                }
                if (!enableCommon) {
                    tickerChannel.cancel()
                    return@launch
                }
                // Each tick creates a fresh prober per server, and the send loops launched earlier
                // keep running as children of this job.
                for (i in strategyData.speedSvrList.indices) {
                    start(this@launch, strategyData.strategy, strategyData.speedSvrList[i])
                }
            }
        }
    }

    override fun init() {

    }

    @ExperimentalCoroutinesApi
    @ObsoleteCoroutinesApi
    private fun startMonitor(coroutineScope: CoroutineScope, strategy: Strategy) {
        coroutineScope.launch(Dispatchers.IO) {
            var index = 0
            // One tick per second, so index counts seconds; with systemInfoInterval 5, sampling
            // happens at seconds 5, 10, 15 and so on.
            val tickerChannel = ticker(1000, 0)
            while (!tickerChannel.isClosedForReceive) {
                tickerChannel.receive()
                index++
                if (systemInfoInterval != 0 && index % systemInfoInterval == 0) {
                    // A disabled metric has its stored samples cleared on each due tick instead of
                    // recorded.
                    if (enableCpuUsage)
                        PerfMonitor.recordCpuUsage()
                    else
                        PerfMonitor.clearCpuUsages()
                    if (enableDbm)
                        PerfMonitor.recordSignalLevel()
                    else
                        PerfMonitor.clearSignalLevels()
                    if (enableNetPackets)
                        // Receives the raw millisecond interval, not the seconds value used for
                        // the modulo test.
                        PerfMonitor.recordTraffic(strategy.systemInfoInterval)
                    else
                        PerfMonitor.clearTrafficBytes()
                }
                if (fpsInterval != 0 && index % fpsInterval == 0) {
                    if (enableFps)
                        PerfMonitor.recordFps()
                    else
                        PerfMonitor.clearFpsValues()
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    @ObsoleteCoroutinesApi
    override fun startManually(address: String, tag: String) {
        // Cancelling first keeps at most one manual session running through this field.
        mJobManually?.cancel()
        mJobManually = CoroutineScope(Dispatchers.Main).launch(ManualExceptionHandler(CoroutineExceptionHandler.Key)) {
            Timber.tag("{gsdk_udp}").i("start game fetchConfig")
            UdpLogger.log("start game fetchConfig")
            val startTime = System.currentTimeMillis()
            // The check runs after the previous job was cancelled, so a call with a blank argument
            // still ends an earlier session.
            if (address.isBlank() || tag.isBlank()) {
                Timber.tag("{gsdk_udp}").e("address is null or tag is null")
                return@launch
            }

            val strategyData = fetchConfig(1, address) ?: return@launch

            systemInfoInterval = strategyData.strategy.systemInfoInterval / 1000
            fpsInterval = strategyData.strategy.fpsInterval / 1000

            if (strategyData.strategy.systemInfoInterval != 0) {
                PerfMonitor.setMaxSamples(60 * 1000 / strategyData.strategy.systemInfoInterval)
            }
            if (strategyData.strategy.fpsInterval != 0) {
                PerfMonitor.setMaxFpsSamples(60 * 1000 / strategyData.strategy.fpsInterval)
            }

            Timber.tag("{gsdk_udp}").i("strategyData:$strategyData")
            UdpLogger.log("strategyData:$strategyData")
            // No sampling loop is started here; the intervals written above are read by the
            // automatic job's loop if that loop is running.
            val tickerChannel = ticker(strategyData.strategy.testInterval, 0)
            while (!tickerChannel.isClosedForReceive) {
                tickerChannel.receive()

                if (!validConfig(strategyData.strategy)) {
                    Timber.tag("{gsdk_udp}").i("Config is not valid")
                    UdpLogger.log("Config is not valid")
                    tickerChannel.cancel()
                    return@launch
                }
                if (!enableScene) {
                    tickerChannel.cancel()
                    return@launch
                }
                for (i in strategyData.speedSvrList.indices) {
                    start(
                        this@launch,
                        strategyData.strategy,
                        strategyData.speedSvrList[i],
                        tag,
                        address,
                        startTime
                    )
                }
            }
        }
    }

    override fun endManually() {
        // Cancelling the job also cancels the send loops launched inside it.
        mJobManually?.cancel()
    }

    @ObsoleteCoroutinesApi
    private fun start(
        coroutineScope: CoroutineScope,
        strategy: Strategy,
        speedSvr: SpeedServer,
        tag: String = "",
        gameServerIp: String = "",
        startTime: Long = 0L
    ) {

        // On the automatic path, tag, gameServerIp and startTime keep their defaults of empty
        // strings and 0.
        val udpLatencyProber = UdpLatencyProber(strategy, speedSvr, tag, gameServerIp, startTime)

        Timber.tag("{gsdk_udp}").i("${udpLatencyProber.describe()}:startReceive")
        UdpLogger.log("${udpLatencyProber.describe()}:startReceive")
        // The receive loop is started before the send loop is launched.
        udpLatencyProber.receiveLoop()

        Timber.tag("{gsdk_udp}").i("${udpLatencyProber.describe()}:startSend")
        UdpLogger.log("${udpLatencyProber.describe()}:startSend")
        // Launched in the caller's scope, so the send loop lives only as long as the job that
        // started it.
        coroutineScope.launch { sendLoop(strategy, udpLatencyProber, speedSvr) }
    }

    private fun validConfig(strategy: Strategy): Boolean {
        // Both bounds are inclusive; with begin 1000 and end 2000, a time of 2000 is valid and
        // 2001 is not.
        return System.currentTimeMillis() >= strategy.beginTimestamp.toLong() && System.currentTimeMillis() <= strategy.endTimestamp.toLong()
    }


    /**
     * A type of 0 requests the "common" strategy and any other value requests "game"; the address
     * goes with both.
     */
    private suspend fun fetchConfig(type: Int, address: String = ""): StrategyData? {
        return withContext(Dispatchers.IO) {
            val retrofitService =
                ModuleManager.getService(IRetrofitService::class.java)!!
            // A new Retrofit instance is built for every fetch.
            val response = retrofitService.createNewRetrofit(baseUrl)
                .create(UdpApi::class.java)
                .run {
                    if (type == 0)
                        getStrategy(
                            "common",
                            address
                        ).a().f()
                    else
                        getStrategy("game", address).a().f()
                }
            UdpLogger.log("getConfig: code is ${response.code},message is ${response.message}")
            // May be null, which makes the calling job return early.
            response.data
        }
    }

    private fun fetchSettings(context: Context?) {
        // Without a context, no request is made and every flag keeps its default.
        if (context == null) return

        val settingsService = ModuleManager.getService(IGsdkSettingsService::class.java)
        settingsService?.initAPPSettings(null)?.requestAPPSettings(object : IGsdkSettingsService.SettingsUpdateCallback {
            override fun onSettingsUpdate(settings: JSONObject?) {
                if (settings == null) return
                try {
                    // If this object is missing, every flag keeps its current value; if only
                    // sys_info is missing, common and scene are updated but the sys_info flags are
                    // not.
                    val diagnosis = settings.optJSONObject("gsdk_diagnosis_setting") ?: return
                    enableCommon = diagnosis.optBoolean("common", true)
                    enableScene = diagnosis.optBoolean("scene", true)
                    val sysInfo = diagnosis.optJSONObject("sys_info") ?: return
                    enableCpuUsage = sysInfo.optBoolean("cpu_usage", true)
                    enableDbm = sysInfo.optBoolean("dbm", true)
                    enableFps = sysInfo.optBoolean("fps", true)
                    enableNetPackets = sysInfo.optBoolean("net_packets", true)
                    enableGPUMode = sysInfo.optBoolean("gpu_mode", true)
                } catch (e: Exception) {
                    // Flags assigned before an exception keep their new values, and the rest stay
                    // as they were.
                    Timber.tag("{gsdk_udp}").w(e.localizedMessage)
                }
            }
        })
    }
}
