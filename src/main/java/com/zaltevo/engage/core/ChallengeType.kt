package com.zaltevo.engage.core

/**
 * How the server sends a registration code.
 */
enum class ChallengeType {
    /**
     * PUSH and BINARY_SMS codes arrive as Engage pushes and complete on their own.
     */
    PUSH,
    PIN,
    SMS,
    BINARY_SMS,
}
