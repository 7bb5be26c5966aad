package com.zaltevo.engage.core.interactor.tasks

import android.content.Context
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.domain.model.EngageContact
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.log.L

/**
 * Pushed contents in storage and, through the contacts part when there is one, in the address book.
 */
class ContactRepository {
    /** Writes the content's contact, then stores the content with that contact's id (-1 without one). */
    fun save(context: Context, content: EngageContent, analyticsManager: IAnalyticsManager): EngageContent {
        val contactId = try {
            // No contacts part, or a null result, gives -1. The first element of the pair is the
            // contact id.
            EngageModules.components.contacts?.createContact(context, content, analyticsManager)?.first ?: -1L
        } catch (e: Exception) {
            L.e("Contact not written", e)
            -1L
        }
        // Content without a contact stays without one. Id -1 makes SyncTask skip the address-book
        // deletion, since that only happens for ids above 0.
        val stored = content.copy(contact = content.contact?.copy(id = contactId))
        StorageRegistry.storage!!.saveContent(stored)
        return stored
    }

    /**
     * Stores again the Engage contacts that the address book still holds (the contacts part deletes
     * the expired ones), then sets is_db_rebuilt.
     */
    fun rebuild(context: Context) {
        val contacts = EngageModules.components.contacts ?: return L.i("No contacts part to rebuild from")
        val storage = StorageRegistry.storage!!
        // Contents already stored are skipped by ctid, so repeated rebuilds don't duplicate them.
        val stored = storage.getContents().map { it.metadata.ctid }
        contacts.onCleanInstall(context).filter { it.ecm.ctid !in stored }.forEach {
            // The address-book entry only provides the id and the display name, so the other
            // contact fields are left empty.
            storage.saveContent(EngageContent(EngageContact(it.contactId, "", it.displayName, "", ""), it.aNumbers, it.ecm))
        }
        // Set even when nothing was restored. It is never set when there is no contacts part,
        // because that case returns earlier.
        context.getSharedPreferences("clean_and_rebuild_db", Context.MODE_PRIVATE)
            .edit().putBoolean("is_db_rebuilt", true).apply()
    }
}
