package com.zaltevo.engage.core.domain.repository

import android.content.Context

/**
 * The push token and its delivery to the server.
 */
interface TokenRepositoryImpl {
    /**
     * Null when no token is stored. sendToken then sends the body without a token.
     */
    fun getToken(context: Context): String?

    /** Sends the token, the registered numbers, [permissions] and the custom metadata; throws on failure. */
    fun sendToken(context: Context, permissions: Boolean)
}
