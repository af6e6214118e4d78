/*
 * Top-level reply shape: a status code, a message and a data payload that stays null when absent.
 */
package optional.udp

import com.google.gson.annotations.SerializedName

data class StrategyResponse(
    @SerializedName("status")
    val code: Int = 0,

    @SerializedName("msg")
    val message: String? = "",

    @SerializedName("data")
    val data: StrategyData? = null,
)
