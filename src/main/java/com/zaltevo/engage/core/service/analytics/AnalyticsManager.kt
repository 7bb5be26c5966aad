package com.zaltevo.engage.core.service.analytics

import android.content.Context
import com.zaltevo.engage.core.logic.usecase.Task
import com.zaltevo.engage.core.network.events.upload.Uploader
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.log.L
import java.io.IOException

/**
 * Collects telemetry: stashed events wait in memory until stored for the daily upload; immediate
 * events go out at once, and stay stashed when that fails.
 */
class AnalyticsManager : IAnalyticsManager {
    /**
     * Each list is guarded by its own lock.
     */
    private val stashed = mutableListOf<TelemetryEvent>()
    private val immediate = mutableListOf<TelemetryEvent>()

    override fun stashEvent(subjectId: String?, eventId: String?, event: Event, summary: String?) =
        stashEvent(TelemetryEvent(subjectId, eventId, event, summary))

    override fun stashEvent(subjectId: String?, eventId: String?, event: Event) =
        stashEvent(TelemetryEvent(subjectId, eventId, event))

    override fun stashEvent(event: TelemetryEvent) {
        synchronized(stashed) { stashed.add(event) }
    }

    override fun stashImmediateEvent(event: TelemetryEvent) {
        synchronized(immediate) { immediate.add(event) }
    }

    /**
     * Takes the events before dispatch, so events added later wait for the next call.
     */
    override fun uploadImmediateEvents(context: Context) = upload(context, take(immediate))

    override fun storeStashedEvents() {
        // Without a storage, take is never called and the events remain in memory.
        val storage = StorageRegistry.storage ?: return L.e("No storage: the events stay stashed")
        storage.saveEvents(take(stashed))
    }

    /**
     * Uploads the given list as it is; no stashed list is read or cleared.
     */
    override fun uploadOpenEvent(context: Context, offlineEvents: List<TelemetryEvent>) = upload(context, offlineEvents)

    /**
     * Copying and clearing under one lock means an event added meanwhile is either in the copy or
     * stays in the list.
     */
    private fun take(events: MutableList<TelemetryEvent>) = synchronized(events) {
        events.toList().also { events.clear() }
    }

    private fun upload(context: Context, events: List<TelemetryEvent>) {
        // No task is dispatched for an empty list.
        if (events.isEmpty()) return
        Task<Context, Unit> {
            try {
                Uploader().upload(it, events)
            } catch (e: IOException) {
                L.e("Events not uploaded, kept for later", e)
                // Failed events go to the stashed list, not the immediate one, so they wait for
                // storeStashedEvents and the daily upload.
                events.forEach(::stashEvent)
            }
        }.dispatch(context)
    }
}
