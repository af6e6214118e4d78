/*
 * Pairs the speed server list with the strategy inside a reply's data object.
 */
package optional.udp

import com.google.gson.annotations.SerializedName

data class StrategyData(
    @SerializedName("speed_svr_list")
    val speedSvrList: List<SpeedServer> = listOf(),

    @SerializedName("strategy")
    val strategy: Strategy = Strategy(),
)
