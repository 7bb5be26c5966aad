package com.zaltevo.engage.core.data

import android.content.Context
import com.zaltevo.engage.core.ChallengeType

/**
 * The server side of a registration; each call throws when the server refuses or can't be reached.
 */
interface ChallengeNetwork {
    /** Asks the server to send a code for [number] through [challenge]. */
    fun register(context: Context, number: String, challenge: ChallengeType, pushToken: String?)

    /**
     * This throws when the server refuses the code; returning means the number is verified.
     */
    fun verify(context: Context, number: String, code: String)
}
