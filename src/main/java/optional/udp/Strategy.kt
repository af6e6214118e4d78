/*
 * Holds one strategy record decoded with Gson from a server reply: its time window as timestamp
 * strings, a command, send and test timing, and report intervals, with JSON keys taken from the
 * SerializedName annotations.
 */
package optional.udp

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and a key missing from
 * the JSON keeps its default.
 */
data class Strategy(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("name")
    private val name: String? = "",

    @SerializedName("begin_timestamp")
    val beginTimestamp: String = "0",

    @SerializedName("end_timestamp")
    val endTimestamp: String = "0",

    @SerializedName("cmd")
    val cmd: String? = "",

    @SerializedName("send_interval")
    val sendInterval: Int = 0,

    @SerializedName("send_count")
    val sendCount: Int = 0,

    @SerializedName("test_interval")
    val testInterval: Long = 0,

    @SerializedName("wait_time")
    val waitTime: Long = 0,


    @SerializedName("random_delay_time")
    private val randomDelayTime: Int = 0,


    // system info report interval
    @SerializedName("system_info_interval")
    val systemInfoInterval: Int = 5000,

    @SerializedName("fps_interval")
    val fpsInterval: Int = 1000,
)
