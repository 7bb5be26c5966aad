package com.zaltevo.engage.core.service.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zaltevo.engage.core.config.EngageAppParams
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.util.log.L

class DeviceBootBroadcastReceiver : BroadcastReceiver() {
    /**
     * Only BOOT_COMPLETED restarts scheduling; any other action is logged and ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            L.d("intent received and it is null")
            return
        }

        try {
            if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
                L.d("Boot completed, starting the clean up task again")
                // The boot starter is created on demand because the process may start from this
                // broadcast before any other setup.
                if (EngageServices.bootStarter == null) {
                    EngageServices.bootStarter = BootStarter(EngageAppParams)
                }
                EngageServices.bootStarter!!.start(context)
            } else {
                L.d("action is not correct, received ${intent.action}")
            }
        } catch (exc: NullPointerException) {
            L.e(exc)
        }
    }
}
