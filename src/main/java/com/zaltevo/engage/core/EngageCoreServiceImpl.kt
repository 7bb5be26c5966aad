package com.zaltevo.engage.core

import android.content.Context
import android.util.Base64
import com.zaltevo.engage.core.challenge.EngageNumberChangeHandler
import com.zaltevo.engage.core.challenge.EngageRegistrationHandler
import com.zaltevo.engage.core.challenge.EngageUnregistrationHandler
import com.zaltevo.engage.core.challenge.IChallenge
import com.zaltevo.engage.core.config.EngageParams
import com.zaltevo.engage.core.data.source.CommandRepository
import com.zaltevo.engage.core.di.EngageServices
import com.zaltevo.engage.core.domain.model.EngageContact
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.domain.model.EngageContentMetadata
import com.zaltevo.engage.core.interactor.tasks.PhoneRegistrationUseCase
import com.zaltevo.engage.core.logic.usecase.EventTracker
import com.zaltevo.engage.core.logic.usecase.TokenTask
import com.zaltevo.engage.core.service.task.BootStarter
import com.zaltevo.engage.core.util.AppPreferences
import com.zaltevo.engage.core.util.exception.EngageParameterException
import com.zaltevo.engage.core.util.log.L
import org.json.JSONObject

/**
 * The core service: registration through [challengeStrategy], pushes, settings and the token.
 */
class EngageCoreServiceImpl(
    private val context: Context,
    private val challengeStrategy: IChallenge,
    private val preferences: AppPreferences,
    private val engageParams: EngageParams,
    private val tokenTask: TokenTask,
    private val phoneRegistrationUseCase: PhoneRegistrationUseCase,
    private val configRepository: CommandRepository,
    private val bootStarter: BootStarter,
) : EngageCoreService {
    /**
     * This runs when the service is built and loads the firebase part by class name. When that
     * part is absent, the analytics are not set.
     */
    init {
        EngageModules.firebase.component?.setAnalytics(EngageServices.getAnalyticsManager())
    }

    /**
     * This throws until EngageModules.dependencies is set, so no member that reads it may run
     * before then.
     */
    private val dependencies get() = EngageModules.dependencies!!

    /**
     * Only the key is checked here; handlePushMessage parses its value.
     */
    override fun isEngageMessage(pushMessageData: Map<String, String>) = pushMessageData.containsKey(ENGAGE_KEY)

    override fun isEnabled(context: Context) = preferences.isEnabled(context)

    override fun isPhoneNumberRegistered(context: Context, phoneNumber: String) =
        dependencies.isPhoneVerifiedUseCase.isVerified(context, phoneNumber)

    override fun getRegisteredPhoneNumbers(context: Context) = dependencies.phoneRepository.getNumbers()

    override fun getSdkVersion() = SDK_VERSION

    override fun changeNumber(from: String, to: String, handler: EngageNumberChangeHandler) =
        phoneRegistrationUseCase.changeNumber(context, from, to, handler)

    override fun getCleanWorkerInterval(): Int {
        val config = engageParams.engageConfig ?: throw EngageParameterException("Engage is not configured")
        // Minutes are stored and the division rounds down, so 90 minutes answers 1 hour.
        return config.cleanupWorkerTimeInterval / MINUTES_PER_HOUR
    }

    /**
     * A code completes the pending registration when the challenge completes by itself; content is
     * stored, written as a contact and handed to the pushed listener. Nothing happens while disabled.
     */
    override fun handlePushMessage(pushMessageData: Map<String, String>) {
        if (!isEnabled(context)) return L.i("Engage is disabled: push ignored")
        // Without the key, nothing happens. A value that isn't JSON throws JSONException to the
        // caller.
        val json = JSONObject(pushMessageData[ENGAGE_KEY] ?: return)
        // A code push only ends a registration and carries no content.
        if (json.has("code")) {
            if (challengeStrategy.canAutoCompleteChallenge()) {
                challengeStrategy.endWithCode(json.getString("code"))
            } else {
                // A manual challenge ignores a pushed code; only submitCode completes it.
                L.w("A code push came, but the challenge takes its code from the app")
            }
            return
        }
        // numbers, name, tid, ctid, exp and nbf are required, and a missing one throws before
        // anything is saved. The other fields default to "" or false.
        val numbers = json.getJSONArray("numbers").let { array -> List(array.length()) { array.getString(it) } }
        val content = EngageContent(
            EngageContact(-1, json.optString("image"), json.getString("name"), json.optString("note"),
                json.optString("message")),
            numbers,
            EngageContentMetadata(json.getString("tid"), json.getString("ctid"), json.optString("cvid"),
                json.optString("spid"), json.getLong("exp"), json.optBoolean("keep"), json.getLong("nbf")),
        )
        val analytics = EngageServices.getAnalyticsManager()
        // Content is saved before the pushed listener hears of it, so the host only learns of
        // stored content.
        dependencies.contactRepository.save(context, content, analytics)
        analytics.uploadImmediateEvents(context)
        val pushed = EngageApp.EngagePushedContent(content.contact?.givenName, numbers, content.metadata.nbf,
            content.metadata.exp)
        // An empty or missing image gives null. Invalid base64 throws IllegalArgumentException,
        // after the content is already saved.
        pushed.contactImage = decode(json.optString("image"))
        pushed.largeOverlayImage = decode(json.optString("largeOverlay"))
        pushed.smallOverlayImage = decode(json.optString("smallOverlay"))
        EngageModules.contentListenerHolder.pushedListener?.onPushed(pushed)
    }

    override fun onCustomTokenRefreshed(token: String) {
        // The token is stored before the refresh is dispatched, so it is in the preferences when
        // that refresh runs.
        preferences.setToken(context, token)
        EngageServices.eventTracker().dispatch(EventTracker.RefreshParams(context))
    }

    override fun onPermissionChanged() = EngageServices.eventTracker().dispatch(EventTracker.RefreshParams(context))

    override fun register(phoneNumber: String, registrationHandler: EngageRegistrationHandler) =
        challengeStrategy.startChallenge(phoneNumber, registrationHandler)

    /**
     * Hours become minutes: 6 hours stores 360.
     */
    override fun setCleanWorkerInterval(hour: Int) = configRepository.setCleanInterval(context, hour * MINUTES_PER_HOUR)

    override fun setEnabled(value: Boolean) = preferences.setEnabled(context, value)

    override fun unregister(phoneNumber: String, handler: EngageUnregistrationHandler) =
        phoneRegistrationUseCase.unregister(context, phoneNumber, handler)

    /**
     * This is not gated on canAutoCompleteChallenge, so it also works for challenges that complete
     * by push.
     */
    override fun submitCode(code: String) = challengeStrategy.endWithCode(code)

    /**
     * An empty string gives null, not an empty array.
     */
    private fun decode(base64: String): ByteArray? = base64.ifEmpty { null }?.let { Base64.decode(it, Base64.DEFAULT) }

    companion object {
        const val SDK_VERSION = "1.0.0"
        /**
         * The push key whose presence marks an Engage push and whose value holds the JSON body.
         */
        private const val ENGAGE_KEY = "engage"
        private const val MINUTES_PER_HOUR = 60
    }
}
