package com.zaltevo.engage.core.challenge

/**
 * Why a registration failed.
 */
enum class EngageRegistrationError {
    /** The number can't be parsed, or the server rejects it. */
    INVALID_NUMBER,

    /** The server does not accept the code. */
    INVALID_CODE,

    /** The server can't be reached or answers an error. */
    SERVER_ERROR,
}
