/*
 * Measures UDP round-trip time and packet loss against one speed server, then reports the
 * statistics. sendPacket records a send time per sequence number in a shared concurrent map, and
 * receiveLoop stamps the reply time when a reply echoes a known sequence number. close shuts the
 * socket, counts replies slower than 2 s as lost, and calls reportStats. reportStats derives the
 * loss ratio, min, max, mean and standard deviation, and sendLog uploads them together with device
 * performance samples.
 */
package optional.udp

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class UdpLatencyProber(
    private val strategy: Strategy,
    private val speedSvr: SpeedServer,
    private val tag: String,
    private val gameSvr: String,
    private val eventId: Long
) {
    /**
     * One socket is shared by all sends and the receive loop; closing it makes the blocking
     * receive throw, which ends the loop.
     */
    internal val socket = DatagramSocket()
    /**
     * Replies longer than 128 bytes are truncated to this buffer, so their JSON fails to parse and
     * parseSeq returns -1.
     */
    private val receiveBuffer = ByteArray(128)

    /**
     * Maps each sequence number to its send and reply times. It is written from separate IO
     * coroutines. An end of 0 means no reply has been stamped.
     */
    private val pendingSends: MutableMap<Int, TimeRange> = ConcurrentHashMap()
    /**
     * Each call launches its own coroutine, so sends can leave in any order. Reusing a seq
     * overwrites the earlier timing.
     */
    fun sendPacket(address: String, port: Int, cmd: String, seq: Int) {
        val obj = JSONObject()
        obj.put("cmd", cmd)
        obj.put("seq", seq)
        val msg = obj.toString()
        CoroutineScope(Dispatchers.IO).launch(
            SendExceptionHandler(
                prober = this
            )
        ) {
            val toAddress = InetAddress.getByName(address)
            val sendPacket = DatagramPacket(msg.toByteArray(), msg.length, toAddress, port)
            // The start time is taken after the name lookup, so DNS time is not counted in the
            // round trip.
            pendingSends[seq] = TimeRange(System.currentTimeMillis(), 0L)
            socket.send(sendPacket)
        }
    }

    /**
     * Starts one coroutine that receives replies until an exception, normally from close(), ends
     * it through ReceiveExceptionHandler.
     */
    fun receiveLoop() {
        CoroutineScope(Dispatchers.IO).launch(
            ReceiveExceptionHandler(
                prober = this
            )
        ) {
            val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
            while (isActive){
                socket.receive(receivePacket)
                val msg = String(receivePacket.data, receivePacket.offset, receivePacket.length)
                val seq = parseSeq(msg)
                // Only a reply that echoes a sent seq counts. A duplicate reply moves end to the
                // later arrival time.
                if (seq != -1 && pendingSends.containsKey(seq)) {
                    pendingSends[seq]?.let { timeRange ->
                        timeRange.end = System.currentTimeMillis()
                    }
                } else {
                    Timber.tag("{gsdk_udp}").w(
                        "seq is -1:${seq == -1},$pendingSends not contains $seq"
                    )
                    UdpLogger.log(
                        "seq is -1:${seq == -1},$pendingSends not contains $seq"
                    )
                }
                Timber.tag("{gsdk_udp}").d("${describe()}:receive<--- $msg")
                UdpLogger.log("${describe()}:receive<--- $msg")
            }

            Timber.tag("{gsdk_udp}").i("${describe()} quit receive thread......")
            UdpLogger.log("${describe()} quit receive thread......" )
        }
    }

    /**
     * Text that is not a JSON object gives -1. A JSON object without an int seq gives 0 from
     * optInt, which matches a send with seq 0.
     */
    private fun parseSeq(msg: String): Int {
        return try {
            val jsonObj = JSONObject(msg)
            jsonObj.optInt("seq")
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Closes the socket before summarising, so that later replies are no longer stamped.
     */
    fun close() {
        Timber.tag("{gsdk_udp}").i("${describe()} socket close.")
        UdpLogger.log("${describe()} socket close.")
        socket.close()
        Timber.tag("{gsdk_udp}").i(pendingSends.toString())
        // Unanswered entries appear here as the negative of their start time, because their end is
        // still 0.
        Timber.tag("{gsdk_udp}").i("${describe()} time delta ${
            pendingSends.entries.map { (_, range) -> range.end - range.start }
        }")
        UdpLogger.log("${describe()} time delta${
            pendingSends.entries.map { (_, range) -> range.end - range.start }
        }")
        for (pendingSend in pendingSends) {
            // For example, start 1000 and end 3500 give 2500 ms, which is over 2000. Setting end
            // to 0 makes reportStats count the packet as lost.
            if (pendingSend.value.end - pendingSend.value.start > 2000) {
                Timber.tag("{gsdk_udp}").w(
                    "${describe()} delay ${pendingSend.key}:${pendingSend.value.start}---${pendingSend.value.end} more than 2s"
                )
                UdpLogger.log("${describe()} delay ${pendingSend.key}:${pendingSend.value.start}---${pendingSend.value.end} more than 2s")
                pendingSend.value.end = 0
            }
        }
        reportStats()
    }

    private fun reportStats() {
        val totalCount = pendingSends.size
        // With no sends, nothing is reported.
        if (totalCount == 0) return
        // a packet without a reply (or dropped as too slow) has no end after its start
        val lostCount = pendingSends.asSequence().count { (_, range) -> range.end <= range.start }
        // Multiplying by 1.0 forces floating-point division; 10 sends with 2 lost give 0.2.
        val lostRatio = 1.0 * lostCount / totalCount
        // The sequence is lazy and re-reads the map each time count, min, max, average and
        // stdDeviation iterate it.
        val delayList = pendingSends.asSequence()
            .filter { (_, range) -> range.end > range.start }
            .map { entry ->
                entry.value.end - entry.value.start
            }
        // When every packet is lost, only the ratio is sent and the delay fields keep their
        // default of 0.
        if (delayList.count() == 0) {
            sendLog(lostRatio)
            return
        }
        val min = delayList.min()
        val max = delayList.max()
        val average = delayList.average()
        val stdDev = stdDeviation(delayList)
        sendLog(lostRatio, min, max, average, stdDev)
    }

    /**
     * Population deviation, dividing by n. For example, delays 10, 20 and 30 give mean 20, squared
     * sum 200, and sqrt(200/3) ≈ 8.16.
     */
    private fun stdDeviation(longs: Sequence<Long>): Double {
        val average = longs.average()
        var sum = 0.0
        var size = 0
        for (datum in longs) {
            sum += (datum - average).pow(2.0)
            size++
            if (sum < 0) {
                Timber.tag("{gsdk_udp}").w("${describe()} sum overflow!!!!!!!")
                UdpLogger.log("${describe()} sum overflow!!!!!!!")
                return -1.0
            }
        }
        // Empty input gives -1; reportStats returns before calling this in that case.
        if (size == 0) {
            return -1.0
        }
        return sqrt(sum / size)
    }

    /**
     * send lost rate and rtt statistics to data
     */
    private fun sendLog(
        lost: Double,
        min: Long? = 0,
        max: Long? = 0,
        average: Double = 0.0,
        stdRtt: Double = 0.0
    ) {
        val trackingInfo = JSONObject().apply {
            put("strategy_id", strategy.id)
            put("ip", speedSvr.ip)
            put("port", speedSvr.port)
            put("region_id", speedSvr.regionId)
            put("lost", lost)
            put("min", min)
            put("max", max)
            put("average", average)
            put("std_rtt", stdRtt)
            put("battle_id",tag)
            put("game_svr_ip",gameSvr) //当前对局使用的游戏服务器
            // Example: lost 0.2 and average 150 ms give 0.8 × (100 − 15) = 68. Any average of 1000
            // ms or more scores 0.
            put("score",(1-lost) * (100 - kotlin.math.min(100.0, average / 10))) //score：平均延迟越小得分越高，再乘以未丢包的比例
            put("cpu_mode",NetworkMonitor.getCpuMode())
            put("gpu_mode",GpuModeMonitor.getGpuMode())
            put("dbm",PerfMonitor.getSignalLevels())
            put("cpu_usage",PerfMonitor.getCpuUsages())
            put("net_packets",PerfMonitor.getTrafficBytes())
            put("fps",PerfMonitor.getFpsValues())
            // Zero means no event id, so the key is left out.
            if(eventId != 0L){
                put("eid",eventId)
            }
        }
        PerfMonitor.trimSamples()
        Timber.tag("{gsdk_udp}").i("${describe()} sendLog:$trackingInfo")
        UdpLogger.log("${describe()} sendLog:$trackingInfo")
        // The !! throws if the main service is missing, unlike UdpLogger, which skips a missing
        // monitor service.
        ModuleManager.getService(IMainInternalService::class.java)!!.sendLog(
            "udp",
            trackingInfo
        )
    }

    /**
     * hashCode is not overridden here, so the identity hash tells concurrent probers apart in the
     * logs.
     */
    fun describe(): String {
        return "UDP@${hashCode()}"
    }
}
