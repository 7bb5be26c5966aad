/*
 * Immutable contact record compared by value; @Keep protects it from code shrinking.
 */
package com.zaltevo.engage.core.domain.model

import androidx.annotation.Keep

@Keep
data class EngageContact(val id: Long, val imageData: String, val givenName: String,
                         val note: String, val varMessage: String)
