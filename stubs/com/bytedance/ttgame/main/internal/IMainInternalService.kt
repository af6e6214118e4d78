// Stand-in for the host SDK's main service: the app context, and the event log that keeps and
// prints each event it receives.
package com.bytedance.ttgame.main.internal

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

interface IMainInternalService {
    val appContext: Context
    fun sendLog(type: String, json: JSONObject)
}

class MainInternalService(override val appContext: Context) : IMainInternalService {
    val logs = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    override fun sendLog(type: String, json: JSONObject) {
        logs.add(type to json)
        println("sendLog $type $json")
    }
}
