package com.zaltevo.engage.core.challenge

/**
 * Why a number change failed.
 */
enum class EngageNumberChangeError {
    /**
     * A number handed to changeNumber is not a valid number.
     */
    INVALID_NUMBER,

    /** The server has no registration for the old number. */
    NOT_REGISTERED,

    /** The server can't be reached or answers an error. */
    SERVER_ERROR,
}
