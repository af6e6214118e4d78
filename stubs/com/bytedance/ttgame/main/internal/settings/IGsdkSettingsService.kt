// Stand-in for the host SDK's settings service: hands on the settings JSON that its host gives it.
package com.bytedance.ttgame.main.internal.settings

import org.json.JSONObject

interface IGsdkSettingsService {
    fun initAPPSettings(params: JSONObject?): IGsdkSettingsService
    fun requestAPPSettings(callback: SettingsUpdateCallback)

    interface SettingsUpdateCallback {
        fun onSettingsUpdate(settings: JSONObject?)
    }
}

class GsdkSettingsService(private val settings: JSONObject?) : IGsdkSettingsService {
    override fun initAPPSettings(params: JSONObject?) = this
    override fun requestAPPSettings(callback: IGsdkSettingsService.SettingsUpdateCallback) =
        callback.onSettingsUpdate(settings)
}
