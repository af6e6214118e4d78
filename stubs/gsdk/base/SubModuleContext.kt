// Stand-in for the host SDK's context handed to a module at onInit.
package gsdk.base

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

class SubModuleContext(val context: Context, val config: SdkConfig)
