package com.zaltevo.engage.core.logic.usecase

import android.content.Context
import com.zaltevo.engage.core.config.EngageParams
import com.zaltevo.engage.core.data.source.CommandRepository
import com.zaltevo.engage.core.network.events.upload.Uploader
import com.zaltevo.engage.core.prefs.EngagePrefs

/**
 * Uploads the stored telemetry events, then removes them from storage.
 */
class BatchTask(
    private val preferences: EngagePrefs,
    private val commandRepository: CommandRepository,
    private val engageParams: EngageParams,
    private val uploader: Uploader,
) : Task<Context, Unit> {
    override fun execute(params: Context) {
        val storage = commandRepository.secureStorage
        val events = storage.getEvents()
        // When nothing is stored, no request is sent.
        if (events.isEmpty()) return
        uploader.upload(params, events.values.toList())
        // Only the keys that were read are deleted, and only after the upload succeeded. If the
        // upload throws, the events stay for the next run. Events stored in the meantime are kept.
        storage.deleteEvents(events.keys)
    }
}
