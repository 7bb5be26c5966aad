package com.zaltevo.engage.core.data.source

import android.content.Context
import com.zaltevo.engage.core.util.PermissionUtil

/**
 * What this device lets the SDK do.
 */
class DeviceInfo {
    /**
     * Both the read and the write permission are needed; either one alone answers false.
     */
    fun canEditContacts(context: Context): Boolean =
        PermissionUtil.canReadContacts(context) && PermissionUtil.canWriteContacts(context)
}
