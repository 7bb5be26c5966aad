/*
 * Builds the verification challenge chosen for a phone number registration and wires every kind
 * with the same set of shared collaborators. Static fields hold the params, network client,
 * preferences, phone-verified use case and token repository. The static initializer builds the use
 * case and token repository from the shared storage. Setters can swap most of these fields before
 * a challenge is built. The string overload of create maps a lowercase name to a ChallengeType and
 * hands off to the enum overload, which builds the challenge and also keeps it as the value
 * getChallenge returns.
 */
package com.zaltevo.engage.core.challenge;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zaltevo.engage.core.ChallengeType;
import com.zaltevo.engage.core.config.EngageAppParams;
import com.zaltevo.engage.core.config.EngageParams;
import com.zaltevo.engage.core.data.ChallengeNetwork;
import com.zaltevo.engage.core.prefs.EngagePrefs;
import com.zaltevo.engage.core.data.repository.CallerRepository;
import com.zaltevo.engage.core.data.source.ConfigSource;
import com.zaltevo.engage.core.data.source.TokenFetcher;
import com.zaltevo.engage.core.di.EngageServices;
import com.zaltevo.engage.core.domain.repository.PhoneRepository;
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl;
import com.zaltevo.engage.core.logic.usecase.EventTracker;
import com.zaltevo.engage.core.interactor.tasks.IsPhoneVerifiedUseCase;
import com.zaltevo.engage.core.remote.api.client.ApiFactory;
import com.zaltevo.engage.core.remote.api.client.ApiService;
import com.zaltevo.engage.core.remote.api.client.NetworkClient;
import com.zaltevo.engage.core.service.analytics.AnalyticsManager;
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager;
import com.zaltevo.engage.core.storage.Storage;
import com.zaltevo.engage.core.storage.local.SessionStore;
import com.zaltevo.engage.core.storage.StorageRegistry;
import com.zaltevo.engage.core.util.AppPreferences;
import com.zaltevo.engage.core.util.exception.EngageParameterException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

@Keep
public final class ChallengeFactory {

    @NonNull
    public static final ChallengeFactory INSTANCE = new ChallengeFactory();

    /**
     * Starts as the app-wide params singleton. create reads it on each call, so a value passed to
     * setEngageConfig applies only to challenges built after that call.
     */
    private static EngageParams engageConfig = EngageAppParams.INSTANCE;

    /**
     * One NetworkClient is built when the class loads and is shared by every challenge until
     * setChallengeNetwork replaces it.
     */
    private static ChallengeNetwork challengeNetwork = new NetworkClient();

    private static EngagePrefs preferences = AppPreferences.INSTANCE;

    private static IsPhoneVerifiedUseCase isPhoneVerifiedUseCase;

    /**
     * The challenge most recently built by the enum overload of create. It is null until the first
     * call and is overwritten by each later call.
     */
    private static IChallenge challenge;

    /**
     * Built only in the static initializer and has no setter, so every challenge gets this same
     * instance.
     */
    private static TokenRepositoryImpl tokenRepository;

    static {
        // StorageRegistry.storage must already be set when this class first loads; if not, this
        // check throws and class setup fails.
        Storage database = StorageRegistry.storage;
        Intrinsics.checkNotNull(database);
        // The caller repository wraps the same storage instance that the session store below is
        // given.
        isPhoneVerifiedUseCase = new IsPhoneVerifiedUseCase(new CallerRepository(database,
                new ApiFactory(), AppPreferences.INSTANCE));

        SessionStore sessionStore = new SessionStore(AppPreferences.INSTANCE, database);
        ApiService apiService = new ApiService();
        // The analytics manager is created lazily on first use
        if (EngageServices.analyticsManager == null) {
            EngageServices.analyticsManager = new AnalyticsManager();
        }
        // Read back from the shared field, so an analytics manager that was set there beforehand
        // is reused rather than replaced.
        IAnalyticsManager analyticsManager = EngageServices.analyticsManager;
        Intrinsics.checkNotNull(analyticsManager);
        tokenRepository = new TokenFetcher(sessionStore, apiService, analyticsManager,
                EngageAppParams.INSTANCE, new ConfigSource()
        );
    }

    private ChallengeFactory() {
    }

    public final IChallenge create(@NonNull final Context context, @NonNull final ChallengeType type) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(type, "type");

        IChallenge challenge;

        // These three are fetched from EngageServices on every call rather than stored in static
        // fields.
        final EventTracker eventTracker = EngageServices.INSTANCE.eventTracker();
        final PhoneRepository phoneRepository = EngageServices.INSTANCE.phoneRepository();
        final IAnalyticsManager analyticsManager = EngageServices.INSTANCE.getAnalyticsManager();

        // Every branch passes the same nine arguments in the same order, and only the concrete
        // challenge class differs.
        switch (type) {
            case PUSH:
                challenge = new PushChallenge(context, engageConfig, challengeNetwork, preferences,
                        isPhoneVerifiedUseCase, eventTracker, phoneRepository, analyticsManager, tokenRepository
                );
                break;

            case PIN:
                challenge = new PinChallenge(context, engageConfig, challengeNetwork, preferences,
                        isPhoneVerifiedUseCase, eventTracker, phoneRepository, analyticsManager, tokenRepository
                );
                break;

            case SMS:
                challenge = new SmsChallenge(context, engageConfig, challengeNetwork, preferences,
                        isPhoneVerifiedUseCase, eventTracker, phoneRepository, analyticsManager, tokenRepository
                );
                break;

            case BINARY_SMS:
                challenge = new BinarySmsChallenge(context, engageConfig, challengeNetwork, preferences,
                        isPhoneVerifiedUseCase, eventTracker, phoneRepository, analyticsManager, tokenRepository
                );
                break;

            default:
                // The four branches cover the ChallengeType values handled here, and any other
                // value throws instead of returning null.
                throw new NoWhenBranchMatchedException();
        }

        // Stored only after construction succeeds. If a constructor throws, the previous challenge
        // stays.
        ChallengeFactory.challenge = challenge;
        return challenge;
    }

    @NonNull
    public final IChallenge create(@NonNull Context context, @NonNull String type) throws EngageParameterException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(type, "type");
        // Matching is exact and case-sensitive. For example, "binary_sms" maps to BINARY_SMS,
        // while "SMS" or "Push" falls to the default branch and throws EngageParameterException.
        switch (type) {
            case "push":
                return create(context, ChallengeType.PUSH);

            case "pin":
                return create(context, ChallengeType.PIN);

            case "sms":
                return create(context, ChallengeType.SMS);

            case "binary_sms":
                return create(context, ChallengeType.BINARY_SMS);

            default:
                throw new EngageParameterException("challenge type is not correct");
        }

    }

    public final ChallengeNetwork getChallengeNetwork() {
        return challengeNetwork;
    }

    public final EngageParams getEngageConfig() {
        return engageConfig;
    }

    /**
     * Returns null until create has been called at least once.
     */
    public final IChallenge getChallenge() {
        return challenge;
    }

    public final EngagePrefs getPreferences() {
        return preferences;
    }

    public final IsPhoneVerifiedUseCase isPhoneVerifiedUseCase() {
        return isPhoneVerifiedUseCase;
    }

    /**
     * Challenges already built keep the network they were given, and only later create calls use
     * the new one.
     */
    public final void setChallengeNetwork(@NonNull ChallengeNetwork challengeNetwork) {
        Intrinsics.checkNotNullParameter(challengeNetwork, "<set-?>");
        ChallengeFactory.challengeNetwork = challengeNetwork;
    }

    public final void setEngageConfig(@NonNull EngageParams engageConfig) {
        Intrinsics.checkNotNullParameter(engageConfig, "<set-?>");
        ChallengeFactory.engageConfig = engageConfig;
    }

    public final void setPhoneVerifiedUseCase(@NonNull IsPhoneVerifiedUseCase isPhoneVerifiedUseCase) {
        Intrinsics.checkNotNullParameter(isPhoneVerifiedUseCase, "<set-?>");
        ChallengeFactory.isPhoneVerifiedUseCase = isPhoneVerifiedUseCase;
    }

    public final void setPreferences(@NonNull EngagePrefs preferences) {
        Intrinsics.checkNotNullParameter(preferences, "<set-?>");
        ChallengeFactory.preferences = preferences;
    }

}
