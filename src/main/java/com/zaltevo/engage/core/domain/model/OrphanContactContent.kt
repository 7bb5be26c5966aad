/*
 * Bundles an EngageContentMetadata with displayName, the aNumbers list and contactId, all compared
 * by value.
 */
package com.zaltevo.engage.core.domain.model

import androidx.annotation.Keep

@Keep
data class OrphanContactContent(val ecm: EngageContentMetadata, val displayName: String,
                                val aNumbers: List<String>, val contactId: Long)
