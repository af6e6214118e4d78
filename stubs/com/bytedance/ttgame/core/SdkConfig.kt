// Stand-in for the host SDK's configuration: only the value this module reads.
package com.bytedance.ttgame.core

class SdkConfig(val strategyBaseUrl: String)
