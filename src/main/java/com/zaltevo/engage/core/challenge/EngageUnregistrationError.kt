package com.zaltevo.engage.core.challenge

/**
 * Why an unregistration failed.
 */
enum class EngageUnregistrationError {
    /**
     * The number handed to unregister is not a valid number.
     */
    INVALID_NUMBER,

    /** The server has no registration for the number. */
    NOT_REGISTERED,

    /** The server can't be reached or answers an error. */
    SERVER_ERROR,
}
