package com.zaltevo.engage.core

/**
 * How the server sends a registration code. ChallengeFactory switches on the ordinal: keep the order.
 */
enum class ChallengeType {
    PUSH,
    PIN,
    SMS,
    BINARY_SMS,
}
