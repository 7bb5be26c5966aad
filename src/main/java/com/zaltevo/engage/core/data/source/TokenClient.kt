package com.zaltevo.engage.core.data.source

import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.storage.Storage

/**
 * The stored contents, as the clean sees them.
 */
class TokenClient(private val storage: Storage) {
    fun getContents(): List<EngageContent> = storage.getContents()

    /**
     * Only the stored content is removed. SyncTask deletes the address-book contact separately.
     */
    fun deleteContent(ctid: String) = storage.deleteContent(ctid)
}
