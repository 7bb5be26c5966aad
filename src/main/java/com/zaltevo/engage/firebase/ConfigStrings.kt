package com.zaltevo.engage.firebase

/**
 * The firebase part's settings, as the code holds them.
 */
object ConfigStrings {
    /** Hands [value] back as it is: nothing is decoded. */
    @JvmStatic
    fun decode(value: String): String = value
}
