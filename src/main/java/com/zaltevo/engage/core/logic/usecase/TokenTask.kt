package com.zaltevo.engage.core.logic.usecase

import android.content.Context
import com.zaltevo.engage.core.data.source.DeviceInfo
import com.zaltevo.engage.core.domain.model.DisplayMode
import com.zaltevo.engage.core.util.PermissionUtil

/**
 * Whether the permissions let content reach the user in a [DisplayMode]: CONTACT needs the contacts,
 * ANY_TO_DISPLAY_CONTENT the contacts or the phone state with the call log.
 */
class TokenTask : Task<TokenTask.TokenTaskParams, Boolean> {
    class TokenTaskParams(val context: Context, val displayMode: DisplayMode)

    override fun execute(params: TokenTaskParams): Boolean {
        val context = params.context
        /**
         * Requires both reading and writing contacts.
         */
        val contacts = DeviceInfo().canEditContacts(context)
        return when (params.displayMode) {
            DisplayMode.CONTACT -> contacts
            DisplayMode.ANY_TO_DISPLAY_CONTENT ->
                contacts || (PermissionUtil.hasPhoneState(context) && PermissionUtil.canReadCallLog(context))
        }
    }
}
