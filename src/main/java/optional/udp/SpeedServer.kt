/*
 * Probe server endpoint and region, mapped from JSON keys and copied into each latency report.
 */
package optional.udp

import com.google.gson.annotations.SerializedName

data class SpeedServer(
    @SerializedName("region_id")
    val regionId: Int = 0,
    @SerializedName("ip")
    val ip: String = "",
    @SerializedName("port")
    val port: Int = 0,
)
