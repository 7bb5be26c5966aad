package com.zaltevo.engage.core.challenge

import androidx.annotation.Keep
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.util.log.L

@Keep
@Suppress("unused")
object EngageSmsRegistration {
    /**
     * Complete the CYD challenge with the code from the inbound sms.
     *
     * @param code The challenge code.
     */
    @JvmStatic
    fun completeWithCode(code: String) {
        L.v("completeWithCode")
        // Codes arriving before initialization, or with no core service set, are dropped silently.
        if (EngageApp.isInitialized()) {
            L.d("finishing challenge")
            EngageModules.engageCoreService?.submitCode(code)
        }
    }
}
