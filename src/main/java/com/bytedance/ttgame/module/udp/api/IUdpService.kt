package com.bytedance.ttgame.module.udp.api

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

interface IUdpService {

    fun onInit(app: Context?, sdkConfig: SdkConfig?)

    fun init()

    /**
     * Probes the speed servers of the "game" strategy for the game server at address; reports
     * carry tag as their battle_id.
     */
    fun startManually(address: String, tag: String)

    /**
     * Ends the run that startManually began; no game reports follow it.
     */
    fun endManually()
}
