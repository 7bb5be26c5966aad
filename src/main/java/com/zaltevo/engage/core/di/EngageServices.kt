package com.zaltevo.engage.core.di

import android.content.Context
import com.zaltevo.engage.core.EngageModules
import com.zaltevo.engage.core.config.EngageAppParams
import com.zaltevo.engage.core.data.repository.CallerRepository
import com.zaltevo.engage.core.data.source.CommandRepository
import com.zaltevo.engage.core.data.source.ConfigSource
import com.zaltevo.engage.core.data.source.DeviceInfo
import com.zaltevo.engage.core.data.source.TokenClient
import com.zaltevo.engage.core.data.source.TokenFetcher
import com.zaltevo.engage.core.domain.repository.PhoneRepository
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.logic.usecase.RetryJob
import com.zaltevo.engage.core.logic.usecase.SyncTask
import com.zaltevo.engage.core.logic.usecase.TokenTask
import com.zaltevo.engage.core.remote.api.client.ApiFactory
import com.zaltevo.engage.core.remote.api.client.ApiService
import com.zaltevo.engage.core.service.analytics.AnalyticsManager
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import com.zaltevo.engage.core.service.task.BootStarter
import com.zaltevo.engage.core.storage.Storage
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.storage.local.SessionStore
import com.zaltevo.engage.core.storage.local.StorageHelper
import com.zaltevo.engage.core.util.AppPreferences

/**
 * Builds the SDK's services on the registered storage; the shared ones are kept here.
 */
object EngageServices {
    /** Work that runs for a context. */
    fun interface Syncer {
        fun run(context: Context)
    }

    @JvmField
    var analyticsManager: IAnalyticsManager? = null

    var bootStarter: BootStarter? = null

    /** The shared SyncTask. */
    var sharedSyncTask: SyncTask? = null

    private var retryJob: RetryJob? = null

    /**
     * This throws NullPointerException until StorageRegistry has a storage, and so does every
     * builder below that reads it.
     */
    private val storage: Storage
        get() = StorageRegistry.storage!!

    /**
     * Created on first use, then shared by every service built here.
     */
    fun getAnalyticsManager(): IAnalyticsManager = analyticsManager ?: AnalyticsManager().also { analyticsManager = it }

    fun bootStarter(): BootStarter = bootStarter ?: BootStarter(EngageAppParams).also { bootStarter = it }

    /**
     * The shared SyncTask keeps the storage read at its first build, even if the registry changes
     * later.
     */
    fun syncTask(): SyncTask =
        sharedSyncTask ?: SyncTask(TokenClient(storage), DeviceInfo(), ConfigSource(), getAnalyticsManager())
            .also { sharedSyncTask = it }

    /**
     * A new repository is built on each call, and so is a new TokenFetcher in tokenRepository.
     */
    fun phoneRepository(): PhoneRepository = CallerRepository(storage, ApiFactory(), AppPreferences)

    fun tokenTask(): TokenTask = TokenTask()

    fun tokenRepository(): TokenRepositoryImpl = TokenFetcher(
        SessionStore(AppPreferences, storage),
        ApiService(),
        getAnalyticsManager(),
        EngageAppParams,
        ConfigSource(),
    )

    fun eventTracker(): EventTracker = EventTracker(tokenRepository(), tokenTask())

    fun commandRepository(): CommandRepository = CommandRepository(storage)

    /** The config's commands, on the storage of [context]'s app. */
    fun configRepository(context: Context): CommandRepository = CommandRepository(StorageHelper.getInstance(context))

    /** The config check, on the SDK's background thread. */
    fun configSyncer(): Syncer = Syncer { commandRepository().dispatch(it) }

    /** The rebuild of stored contents from the address book. */
    fun contactSyncer(): Syncer = Syncer { EngageModules.dependencies!!.contactRepository.rebuild(it) }

    /**
     * There is a single RetryJob, so the config that CommandRepository stores in it is the same
     * one RetryTask later reads.
     */
    fun retryJob(): RetryJob = retryJob ?: RetryJob().also { retryJob = it }
}
