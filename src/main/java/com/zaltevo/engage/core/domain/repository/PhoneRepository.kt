package com.zaltevo.engage.core.domain.repository

import android.content.Context

/**
 * The registered numbers, stored here and known by the server.
 */
interface PhoneRepository {
    /**
     * PhoneRegistrationUseCase adds parsed numbers. IsPhoneVerifiedUseCase matches them against
     * other forms.
     */
    fun getNumbers(): List<String>

    fun addNumber(number: String)

    /**
     * Takes the stored form. Callers pass the entry that registeredNumber found.
     */
    fun removeNumber(number: String)

    /** Asks the server to forget [number]; throws when it refuses or can't be reached. */
    fun unregister(context: Context, number: String)

    /** Asks the server to move the registration of [from] to [to]; throws when it refuses or can't be reached. */
    fun changeNumber(context: Context, from: String, to: String)
}
