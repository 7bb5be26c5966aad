package com.zaltevo.engage.core.service.analytics

/**
 * What a telemetry event reports: its kind ([code]) and its outcome ([status]).
 */
abstract class Event(val code: Int, val status: Int) {
    /** An event read back from its JSON. */
    class EventRecord(status: Int, code: Int) : Event(code, status)

    /**
     * Status numbers are counted within each kind; code and status together identify an event.
     */
    abstract class ContentPushMessage(status: Int) : Event(CONTENT_PUSH, status) {
        class ContactCreatedOk : ContentPushMessage(1)
        class ContactNotCreatedNoPermission : ContentPushMessage(2)
        class ContactNotCreatedAlreadyExists : ContentPushMessage(3)
    }

    /**
     * Inside Event, the name Exception refers to this class, not kotlin.Exception.
     */
    abstract class Exception(status: Int) : Event(EXCEPTION, status) {
        class ContentPushContactNotCreatedDueToError : Exception(1)
    }

    /** The app's standby bucket, and pushes whose priority was lowered. */
    abstract class DeviceState(status: Int) : Event(DEVICE_STATE, status) {
        class ActiveState : DeviceState(1)
        class WorkingSetState : DeviceState(2)
        class FrequentState : DeviceState(3)
        class RareState : DeviceState(4)
        class UnknownState : DeviceState(5)
        class PushThrottled : DeviceState(6)
    }

    /**
     * Kind codes, one per event family.
     */
    companion object {
        const val CONTENT_PUSH = 100
        const val EXCEPTION = 200
        const val DEVICE_STATE = 300
        const val CALL = 400
    }
}
