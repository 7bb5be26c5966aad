package com.zaltevo.engage.core.component

import android.content.Context
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.domain.model.OrphanContactContent
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import java.io.IOException

/**
 * The contacts part: Engage content as contacts in the address book.
 */
interface IContactComponent {
    /** Answers the new contact's id (-1 when none was written) and the contacts left without numbers. */
    @Throws(IOException::class)
    fun createContact(
        context: Context,
        engageContent: EngageContent,
        analyticsManager: IAnalyticsManager,
    ): Pair<Long, List<Long>>

    fun deleteContact(context: Context, contactId: Long): Boolean

    /**
     * Note the order: contactId comes before context here, unlike in the other calls.
     */
    fun getRawContactId(contactId: Long, context: Context): Long

    /** The Engage contacts still in the address book; expired ones are deleted. */
    fun onCleanInstall(context: Context): List<OrphanContactContent>
}
