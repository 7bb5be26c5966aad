/*
 * Immutable content metadata compared field by field; @Keep protects it from removal or renaming
 * during shrinking.
 */
package com.zaltevo.engage.core.domain.model

import androidx.annotation.Keep

@Keep
data class EngageContentMetadata(val tid: String, val ctid: String, val cvid: String,
                                 val spid: String, val exp: Long, val keep: Boolean,
                                 val nbf: Long)
