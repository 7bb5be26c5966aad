package com.zaltevo.engage.core.logic.usecase

import android.content.Context
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.data.source.ConfigSource
import com.zaltevo.engage.core.data.source.DeviceInfo
import com.zaltevo.engage.core.data.source.TokenClient
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import com.zaltevo.engage.core.service.analytics.RetentionPolicy
import com.zaltevo.engage.core.util.TimeUtil
import com.zaltevo.engage.core.util.log.L

/**
 * Removes expired content, and its contact where the contacts may be edited.
 */
class SyncTask(
    private val tokenClient: TokenClient,
    private val deviceInfo: DeviceInfo,
    private val configSource: ConfigSource,
    private val analyticsManager: IAnalyticsManager,
) : Task<SyncTask.SyncParams, Unit> {
    /** [ctid] limits the clean to one content, [now] is the time expiry is judged at (default: now). */
    class SyncParams(
        val context: Context,
        val ctid: String?,
        val retentionPolicy: RetentionPolicy?,
        val now: Long?,
    )

    override fun execute(params: SyncParams) {
        /**
         * exp is compared against this value, so both must be in TimeUtil.now()'s unit.
         */
        val now = params.now ?: TimeUtil.now()
        val canEditContacts = deviceInfo.canEditContacts(params.context)
        /**
         * An exp equal to now counts as expired. A null ctid cleans all contents.
         */
        tokenClient.getContents()
            .filter { (params.ctid == null || it.metadata.ctid == params.ctid) && it.metadata.exp <= now }
            .forEach { content ->
                val contactId = content.contact?.id ?: -1L
                // Ids of 0 or -1 are never deleted from the address book. Without the permissions,
                // the content is removed and its contact is left in place.
                if (contactId > 0 && canEditContacts) {
                    // Without a contacts part nothing is deleted here, but the content below is
                    // still removed.
                    EngageModules.components.contacts?.deleteContact(params.context, contactId)
                }
                tokenClient.deleteContent(content.metadata.ctid)
                L.i("Expired content ${content.metadata.ctid} removed")
            }
    }
}
