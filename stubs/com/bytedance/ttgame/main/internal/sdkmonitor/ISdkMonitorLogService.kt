// Stand-in for the host SDK's monitor log: keeps and prints each message it receives.
package com.bytedance.ttgame.main.internal.sdkmonitor

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

interface ISdkMonitorLogService {
    fun monitorCommonLog(name: String, json: JSONObject)
}

class SdkMonitorLogService : ISdkMonitorLogService {
    val logs = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    override fun monitorCommonLog(name: String, json: JSONObject) {
        logs.add(name to json)
        println("monitorCommonLog $name $json")
    }
}
