/*
 * Bootstraps the Engage SDK from a content provider's onCreate, which Android runs as the app
 * process starts, so the host app needs no explicit init call. It first fills EngageModules with
 * shared dependencies and loads the local config. Only when no core service exists yet does it
 * pick a challenge strategy, build the core service, start the boot starter and dispatch a TTL
 * cleanup sync. It then initializes the Firebase component if one is present, runs config sync
 * when a phone number is registered, refreshes events, and may start a contact sync. All data
 * methods throw, so the provider serves only as a startup hook.
 */
package com.zaltevo.engage.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.zaltevo.engage.core.challenge.AutoCompleteStrategy
import com.zaltevo.engage.core.challenge.ChallengeFactory
import com.zaltevo.engage.core.challenge.ManualChallengeStrategy
import com.zaltevo.engage.core.config.EngageAppParams
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.domain.model.DisplayMode
import com.zaltevo.engage.core.interactor.tasks.ContactRepository
import com.zaltevo.engage.core.logic.usecase.EventTracker.RefreshParams
import com.zaltevo.engage.core.interactor.tasks.IsPhoneVerifiedUseCase
import com.zaltevo.engage.core.interactor.tasks.PhoneRegistrationUseCase
import com.zaltevo.engage.core.logic.usecase.SyncTask.SyncParams
import com.zaltevo.engage.core.logic.usecase.TokenTask.TokenTaskParams
import com.zaltevo.engage.core.service.analytics.RetentionPolicy
import com.zaltevo.engage.core.storage.local.StorageHelper
import com.zaltevo.engage.core.util.AppPreferences
import com.zaltevo.engage.core.util.log.L

class EngageInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        context?.applicationContext?.let {
            L.i("Initializing Engage SDK")
            StorageHelper.getInstance(it)
            val contactRepository = ContactRepository()
            val phoneRepository = EngageServices.phoneRepository()
            val isPhoneVerifiedUseCase = IsPhoneVerifiedUseCase(phoneRepository)
            // Dependencies are assigned before the config check, so they are populated even when
            // configuration fails and the rest of startup is skipped.
            EngageModules.dependencies = EngageDependencies(
                contactRepository,
                isPhoneVerifiedUseCase,
                AppPreferences,
                EngageServices.phoneRepository(),
            )

            val initParams = EngageAppParams.initializeLocalConfig(it)
            // A null config skips every later step, including Firebase, config sync and contact
            // sync.
            if (initParams == null) {
                L.e("Error encountered while initializing SDK - configuration not done")
            } else {
                // Guards against building a second core service and repeating the boot start and
                // cleanup while EngageModules still holds one.
                if (EngageModules.engageCoreService == null) {
                    val challenge = ChallengeFactory.INSTANCE.create(it, initParams.challengeConfig)

                    // The strategy follows the challenge's own capability: a challenge that can
                    // complete itself gets the auto-complete strategy, and any other gets the
                    // manual one.
                    EngageModules.challengeStrategy = when {
                        challenge.canAutoCompleteChallenge() -> {
                            AutoCompleteStrategy.getInstance(challenge)
                        }

                        else -> {
                            ManualChallengeStrategy.getInstance(challenge)
                        }
                    }

                    // The !! relies on the assignment just above, which sets challengeStrategy on
                    // both branches.
                    EngageModules.engageCoreService = EngageCoreServiceImpl(
                        it,
                        EngageModules.challengeStrategy!!,
                        AppPreferences,
                        EngageAppParams,
                        EngageServices.tokenTask(),
                        PhoneRegistrationUseCase(
                            EngageServices.phoneRepository(),
                            EngageAppParams,
                            AppPreferences,
                        ),
                        EngageServices.configRepository(it),
                        EngageServices.bootStarter(),
                    )
                    EngageServices.bootStarter().start(it)

                    // A cleanup failure is logged and swallowed so it cannot abort the remaining
                    // startup steps.
                    try {
                        EngageServices.syncTask().dispatch(
                            SyncParams(
                                it,
                                null,
                                RetentionPolicy.TTL,
                                null,
                            ),
                        )
                    } catch (e: Exception) {
                        L.e("Encountered exception while cleaning data", e)
                    }
                }
                // Unlike the block above, this runs whenever config loaded, whether or not the
                // core service already existed.
                val firebaseWrapper = EngageModules.firebase
                firebaseWrapper.component?.let { firebaseComponent ->
                    L.v("Setting up firebase component.")
                    firebaseComponent.initialize(it)
                }
                // Config sync needs at least one registered number; with none it is skipped and
                // only a verbose log is written.
                if (EngageApp.getRegisteredPhoneNumbers(it)
                        .isNotEmpty()
                ) {
                    EngageServices.configSyncer().run(it)
                } else {
                    L.v("Skipping command check until a phone number is verified")
                }

                EngageServices.eventTracker().dispatch(
                    RefreshParams(it),
                )

                // The flag comes from its own preferences file and defaults to false, so a fresh
                // install goes on to the permission check below.
                val isContactsSynced = it.applicationContext.getSharedPreferences(
                    "clean_and_rebuild_db", Context.MODE_PRIVATE,
                ).getBoolean("is_db_rebuilt", false)
                if (!isContactsSynced) {
                    // The token task's boolean result, for DisplayMode.CONTACT, decides whether
                    // contacts may be read; when false, no contact sync starts.
                    val hasContactsPermission =
                        EngageServices.tokenTask().execute(TokenTaskParams(it, DisplayMode.CONTACT))
                    if (hasContactsPermission) {
                        // The contact syncer is created lazily on first use
                        EngageServices.contactSyncer().run(
                            it.applicationContext,
                        )
                    }
                }
            }
        }
            ?: L.e("Context is null. Cannot initialize Engage")
        // Returns true even when the context is null or config is missing, so provider creation is
        // never reported as failed.
        return true
    }

    /**
     * Every data method throws, so the provider cannot be used to query, insert, update, delete or
     * resolve types.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        throw IllegalStateException("Not allowed")
    }

    override fun getType(uri: Uri): String? {
        throw IllegalStateException("Not allowed")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw IllegalStateException("Not allowed")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw IllegalStateException("Not allowed")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        throw IllegalStateException("Not allowed")
    }
}
