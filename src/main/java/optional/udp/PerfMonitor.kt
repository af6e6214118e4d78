/*
 * Singleton that samples signal level, this process's CPU share, recent network bytes and frames
 * per interval into in-memory lists that callers read as JSON arrays. Its initializer runs on
 * first access and starts a self-reposting Choreographer frame counter, so that first access must
 * come from a thread with a Looper; it also registers a telephony listener that keeps the latest
 * mobile signal level. Each record call appends one sample. The get methods return only the newest
 * maxSamples entries, or maxFpsSamples for FPS, while the clear and trim methods are what bound
 * the lists. No method is synchronized, so the lists and counters are shared mutable state.
 */
package optional.udp

import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Choreographer
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import gsdk.wrapper.core.common_monitor.WifiUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import org.json.JSONArray
import timber.log.Timber

object PerfMonitor {

    /**
     * Opened by readCpuUsageFromProcStat on its first call and kept open, then reread from offset
     * 0 on each later call.
     */
    private var procStatFile: RandomAccessFile? = null
    private var appStatFile: RandomAccessFile? = null
    /**
     * Previous cumulative totals stay null until the first /proc sample, which only primes them.
     */
    private var prevCpuTotal: Long? = null
    private var prevAppCpuTime: Long? = null
    /**
     * Frames counted since the last recordFps. The value -1 means no frame has arrived yet, and
     * the first frame brings it to 0, so the first sample counts the frames after that one.
     */
    private var frameCount = -1
    /**
     * Latest mobile signal level from the listener; -1 when strength is null or the ASU reading is
     * unknown.
     */
    private var signalLevel = 0

    /**
     * Window sizes for the getters; trimSamples keeps each list below five times its window.
     */
    private var maxSamples = 12
    private var maxFpsSamples = 60

    private var signalLevels: MutableList<Int> = ArrayList()
    private var cpuUsages: MutableList<Float> = ArrayList()
    private var trafficBytes: MutableList<Long> = ArrayList()
    private var fpsValues: MutableList<Int> = ArrayList()

    init {
        // 帧计数
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            // Counts every frame and reposts itself, since a posted frame callback fires once.
            override fun doFrame(frameTimeNanos: Long) {
                frameCount++
                Choreographer.getInstance().postFrameCallback(this)
            }
        })

        // 移动网络信号
        val api = ModuleManager.getService(IMainInternalService::class.java)!!
        val tm = api.appContext.getSystemService(android.content.Context.TELEPHONY_SERVICE) as TelephonyManager
        tm.listen(object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                try {
                    // API 23 and up use the platform level; older releases convert GSM ASU to dBm
                    // and map that to a level, with Int.MAX_VALUE meaning unknown.
                    val level = if (signalStrength == null) {
                        -1
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        signalStrength.level
                    } else {
                        val asu = signalStrength.gsmSignalStrength
                        if (asu == Int.MAX_VALUE) -1 else WifiSignal.getLevelFromRssi(WifiSignal.convertAsuToDbm(asu))
                    }
                    signalLevel = level
                } catch (e: Exception) {
                    // ignore exception.
                }
                super.onSignalStrengthsChanged(signalStrength)
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    /**
     * Appends the Wi-Fi level on Wi-Fi, otherwise the last mobile level, which stays 0 until the
     * listener's first callback.
     */
    fun recordSignalLevel() {
        val api = ModuleManager.getService(IMainInternalService::class.java)!!
        if (WifiUtils.isWifi(api.appContext))
            signalLevels.add(WifiSignal.level)
        else
            signalLevels.add(signalLevel)
    }

    /**
     * API 26 and up take a top snapshot; older releases compute a delta from /proc files.
     */
    fun recordCpuUsage() {
        val cpuUsage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            readTopCpu()
        } else {
            readCpuUsageFromProcStat()
        }
        cpuUsages.add(cpuUsage)
    }

    fun recordTraffic(trafficDuration: Int) {
        val currentTime = System.currentTimeMillis()
        val api = ModuleManager.getService(IMainInternalService::class.java)!!
        // trafficDuration is in milliseconds, ending at now.
        val traffic = NetworkTraffic.getBytes(api.appContext, currentTime - trafficDuration, currentTime)
        trafficBytes.add(traffic)
    }

    /**
     * Stores the frames counted since the previous call and restarts the count, so calling once a
     * second at 60 Hz stores about 60. Nothing is stored before the first frame.
     */
    fun recordFps() {
        if (frameCount != -1) {
            fpsValues.add(frameCount)
            frameCount = 0
        }
    }

    /**
     * Returns this process's percentage of all CPU time between this call and the previous one.
     * The first successful call only stores baselines and returns 0, and any read or parse error
     * returns 0 while keeping the old baselines.
     */
    private fun readCpuUsageFromProcStat(): Float {
        var cpuUsage = 0.0f
        try {
            if (procStatFile != null && appStatFile != null) {
                // Seeking the open files back to 0 rereads the live kernel values without
                // reopening them.
                procStatFile!!.seek(0)
                appStatFile!!.seek(0)
            } else {
                procStatFile = RandomAccessFile("/proc/stat", "r")
                appStatFile = RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r")
            }

            var line = procStatFile!!.readLine()
            // The aggregate line starts "cpu" followed by two spaces, so splitting on one space
            // leaves an empty token at index 1 and puts user at index 2.
            val stats = line.split(" ")
            line = appStatFile!!.readLine()
            val appStats = line.split(" ")

            // Sums user through softirq, idle included, as the total elapsed ticks across all
            // cores.
            val totalCpuTime = stats[2].toLong() + stats[3].toLong() + stats[4].toLong() + stats[5].toLong() +
                    stats[6].toLong() + stats[7].toLong() + stats[8].toLong()
            // Indices 13 and 14 are utime and stime, this process's user and system time.
            val currentAppCpuTime = appStats[13].toLong() + appStats[14].toLong()

            if (prevCpuTotal == null && prevAppCpuTime == null) {
                prevCpuTotal = totalCpuTime
                prevAppCpuTime = currentAppCpuTime
            } else {
                // For example, app time rising 30 while the total rises 600 gives 30 / 600 * 100 =
                // 5.0. A zero total delta yields NaN or Infinity rather than an exception, because
                // the division is done in Float.
                cpuUsage = (currentAppCpuTime - prevAppCpuTime!!).toFloat() / (totalCpuTime - prevCpuTotal!!) * 100
                prevCpuTotal = totalCpuTime
                prevAppCpuTime = currentAppCpuTime
            }
        } catch (e: Exception) {
            Timber.tag("{gsdk_udp}").w(e.localizedMessage)
            UdpLogger.log("{gsdk_udp}:Caught ${e.localizedMessage}")
        }
        return cpuUsage
    }

    /**
     * Reads one top snapshot, takes the CPU column from a header line, then parses the row whose
     * first field is this pid. It returns 0 if no row matches or an IOException occurs; a
     * non-numeric cell throws NumberFormatException to the caller.
     */
    private fun readTopCpu(): Float {
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("top -n 1")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var readLine: String
            var columnCpuIndex = -1
            while (true) {
                readLine = reader.readLine() ?: break
                readLine = readLine.trim(' ')
                if (TextUtils.isEmpty(readLine)) {
                    continue
                }
                // A header line sets the column and is not a data row; a later header replaces the
                // index.
                val position = findCpuColumn(readLine)
                if (position != -1) {
                    columnCpuIndex = position
                    continue
                }
                // A row is matched by its leading pid column.
                if (readLine.startsWith("${android.os.Process.myPid()} ") && columnCpuIndex != -1) {
                    val cpuInfo = readLine.split("\\s+".toRegex())
                    if (cpuInfo.size <= columnCpuIndex) {
                        continue
                    }
                    var cpuStr = cpuInfo[columnCpuIndex]
                    // For example, "12.5%" becomes 12.5, and on 8 cores the method returns 1.5625.
                    if (cpuStr.endsWith("%")) {
                        cpuStr = cpuStr.substring(0, cpuStr.lastIndexOf("%"))
                    }
                    return cpuStr.toFloat() / Runtime.getRuntime().availableProcessors()
                }
            }
        } catch (e: IOException) {
            Timber.tag("{gsdk_udp}").w(e.localizedMessage)
            UdpLogger.log("{gsdk_udp}:Caught ${e.localizedMessage}")
        } finally {
            // Runs on the early return as well, so the top process never outlives the call.
            process?.destroy()
        }
        return 0.0f
    }

    /**
     * Returns the index of the first word containing CPU, or -1. For the header "PID USER PR NI
     * VIRT RES SHR S[%CPU] %MEM" the match is at index 7, so the result is 8.
     */
    private fun findCpuColumn(line: String): Int {
        if (line.contains("CPU")) {
            val words = line.split("\\s+".toRegex())
            for (i in words.indices) {
                if (words[i].contains("CPU")) {
                    // toybox top joins the state and sort columns into one word, "S[%CPU]", so
                    // the CPU cell of a row is the next one
                    return if (words[i].indexOf('[') > 0) i + 1 else i
                }
            }
        }
        return -1
    }

    /**
     * Returns the newest maxSamples entries without clearing; for example, 15 stored with a window
     * of 12 gives entries 3 to 14.
     */
    fun getSignalLevels(): JSONArray {
        return if (signalLevels.size > maxSamples)
            JSONArray(signalLevels.subList(signalLevels.size - maxSamples, signalLevels.size))
        else
            JSONArray(signalLevels)
    }

    fun getCpuUsages(): JSONArray {
        return if (cpuUsages.size > maxSamples)
            JSONArray(cpuUsages.subList(cpuUsages.size - maxSamples, cpuUsages.size))
        else
            JSONArray(cpuUsages)
    }

    fun getTrafficBytes(): JSONArray {
        return if (trafficBytes.size > maxSamples)
            JSONArray(trafficBytes.subList(trafficBytes.size - maxSamples, trafficBytes.size))
        else
            JSONArray(trafficBytes)
    }

    /**
     * Uses the separate maxFpsSamples window, 60 by default.
     */
    fun getFpsValues(): JSONArray {
        return if (fpsValues.size > maxFpsSamples)
            JSONArray(fpsValues.subList(fpsValues.size - maxFpsSamples, fpsValues.size))
        else
            JSONArray(fpsValues)
    }

    /**
     * Clears only the stored samples, leaving the window sizes, the current signal level and the
     * frame count unchanged.
     */
    fun clearSignalLevels() {
        if (signalLevels.size > 0) signalLevels.clear()
    }

    fun clearCpuUsages() {
        if (cpuUsages.size > 0) cpuUsages.clear()
    }

    fun clearTrafficBytes() {
        if (trafficBytes.size > 0) trafficBytes.clear()
    }

    fun clearFpsValues() {
        if (fpsValues.size > 0) fpsValues.clear()
    }

    /**
     * Cuts a list back to its newest window once the list reaches five times that window; with
     * maxSamples 12, a list of 60 drops to 12. Each trimmed list is replaced by a new one rather
     * than cleared.
     */
    fun trimSamples() {
        if (signalLevels.size >= maxSamples * 5) signalLevels = signalLevels.takeLast(maxSamples).toMutableList()
        if (cpuUsages.size >= maxSamples * 5) cpuUsages = cpuUsages.takeLast(maxSamples).toMutableList()
        if (trafficBytes.size >= maxSamples * 5) trafficBytes = trafficBytes.takeLast(maxSamples).toMutableList()
        if (fpsValues.size >= maxFpsSamples * 5) fpsValues = fpsValues.takeLast(maxFpsSamples).toMutableList()
    }

    /**
     * Takes effect on the next get or trim. Zero makes the getters return empty arrays, and a
     * negative value makes their subList call throw.
     */
    fun setMaxSamples(maxSamples: Int) {
        this.maxSamples = maxSamples
    }

    fun setMaxFpsSamples(maxFpsSamples: Int) {
        this.maxFpsSamples = maxFpsSamples
    }
}
