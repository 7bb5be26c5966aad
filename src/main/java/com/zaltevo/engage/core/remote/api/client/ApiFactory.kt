package com.zaltevo.engage.core.remote.api.client

/**
 * Makes the [ApiService] a repository talks through.
 */
class ApiFactory {
    /**
     * ApiService holds no state, so each call's new instance behaves the same.
     */
    fun create(): ApiService = ApiService()
}
