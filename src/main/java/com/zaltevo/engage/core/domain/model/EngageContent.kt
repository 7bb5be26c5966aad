package com.zaltevo.engage.core.domain.model

import androidx.annotation.Keep

/**
 * Pushed content: its contact (the id is the address book's, or -1), its numbers and its metadata.
 */
@Keep
data class EngageContent(
    val contact: EngageContact?,
    val aNumbers: List<String?>,
    val metadata: EngageContentMetadata,
)
