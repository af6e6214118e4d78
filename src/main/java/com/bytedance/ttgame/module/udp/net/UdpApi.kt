/*
 * Network interface declaring a GET to get_strategy that sends scene and ip as query parameters
 * and returns a StrategyResponse call.
 */
package com.bytedance.ttgame.module.udp.net

import optional.udp.StrategyResponse
import gsdk.wrapper.baselib.ttnet.Call
import gsdk.wrapper.baselib.ttnet.Get
import gsdk.wrapper.baselib.ttnet.Query

interface UdpApi {

    @Get(value = "get_strategy")
    fun getStrategy(
        @Query(value = "scene") scene: String,
        @Query(value = "ip") ip: String
    ): Call<StrategyResponse>
}
