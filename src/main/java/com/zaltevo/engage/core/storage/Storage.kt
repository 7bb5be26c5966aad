package com.zaltevo.engage.core.storage

import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.service.analytics.TelemetryEvent

/**
 * The SDK's own data: registered numbers, pushed contents and telemetry events waiting for upload.
 */
interface Storage {
    /**
     * Numbers in the order they were added.
     */
    fun getNumbers(): List<String>

    fun addNumber(number: String)

    fun removeNumber(number: String)

    /** Adds or replaces the content with the same ctid. */
    fun saveContent(content: EngageContent)

    /** The newest content first. */
    fun getContents(): List<EngageContent>

    fun deleteContent(ctid: String)

    fun saveEvents(events: List<TelemetryEvent>)

    /** The stored events by their row id. */
    fun getEvents(): Map<Long, TelemetryEvent>

    /**
     * Ids are the keys of getEvents, so only events already read are removed.
     */
    fun deleteEvents(ids: Collection<Long>)
}
