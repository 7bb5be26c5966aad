package com.zaltevo.engage.core.service.analytics

/**
 * What happened to a call from a content number.
 */
sealed class CallEvent(status: Int) : Event(CALL, status) {
    /**
     * Statuses 1 to 4 under code CALL (400).
     */
    object CallAnswered : CallEvent(1)
    object CallIgnored : CallEvent(2)
    object Unknown : CallEvent(3)
    object CallEnded : CallEvent(4)
}
