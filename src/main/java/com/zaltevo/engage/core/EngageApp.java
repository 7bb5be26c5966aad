package com.zaltevo.engage.core;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltevo.engage.core.challenge.EngageNumberChangeHandler;
import com.zaltevo.engage.core.challenge.EngageRegistrationHandler;
import com.zaltevo.engage.core.challenge.EngageUnregistrationHandler;
import com.zaltevo.engage.core.config.EngageAppParams;
import com.zaltevo.engage.core.util.exception.EngageInitException;
import com.zaltevo.engage.core.util.exception.EngageParameterException;
import com.zaltevo.engage.core.util.log.L;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * The base of the Engage SDK.
 */
@Keep
@SuppressWarnings({
        "PMD.MethodNamingConventions",
        "PMD.EmptyMethodInAbstractClassShouldBeAbstract",
        "PMD.TooManyMethods",
        "PMD.CyclomaticComplexity"
})
public final class EngageApp {

    /**
     * Callback for push notification contents.
     */
    @Keep
    public static interface OnEngageContentPushedListener {

        /**
         * Called when the app successfully receives pushed payload.
         *
         * @param payload The content of pushed notification.
         */
        @Keep
        public abstract void onPushed(EngagePushedContent payload);
    }

    /**
     * Callback for displayed content.
     */
    @Keep
    public static interface OnEngageContentDisplayedListener {

        /**
         * Called when launched caller-id content is displayed on call.
         *
         * @param displayedContent The content which is displayed to the user.
         */
        @Keep
        public abstract void onDisplayed(EngageDisplayedContent displayedContent);
    }

    /**
     * Pushed content data holder class. Includes image data of pushed content.
     */
    @Keep
    public final static class EngagePushedContent implements Serializable {
        /**
         * Images are left out of the constructor and stay null until their setters are called.
         */
        private final String contactName;
        private final List<String> phoneNumbers;
        private final long activationDate;
        private final long expirationDate;
        private byte[] contactImage;
        private byte[] largeOverlayImage;
        private byte[] smallOverlayImage;

        public EngagePushedContent(String contactName,
                                   @NonNull List<String> phoneNumbers,
                                   long activationDate,
                                   long expirationDate) {
            // The name reported if this check fails is the parameter name.
            Intrinsics.checkNotNullParameter(phoneNumbers, "phoneNumbers");
            this.contactName = contactName;
            this.phoneNumbers = phoneNumbers;
            this.activationDate = activationDate;
            this.expirationDate = expirationDate;
        }

        /**
         * Returns the activation date of pushed content.
         *
         * @return Activation date.
         */
        public final long getActivationDate() {
            return activationDate;
        }

        /**
         * Returns the contact image of pushed content.
         *
         * @return Contact image as byte array.
         */
        public final byte[] getContactImage() {
            return contactImage;
        }

        /**
         * Returns the contact name of pushed content.
         *
         * @return Contact name string.
         */
        public final String getContactName() {
            return contactName;
        }

        /**
         * Returns the expiration date of pushed content.
         *
         * @return Expiration date.
         */
        public final long getExpirationDate() {
            return expirationDate;
        }

        /**
         * Returns the large overlay image of pushed content.
         *
         * @return Large overlay image as byte array.
         */
        public final byte[] getLargeOverlayImage() {
            return largeOverlayImage;
        }

        /**
         * Returns the phone numbers of pushed content.
         *
         * @return List of phone numbers.
         */
        public final List<String> getPhoneNumbers() {
            return phoneNumbers;
        }

        /**
         * Returns the small overlay image of pushed content.
         *
         * @return Small overlay image as byte array.
         */
        public final byte[] getSmallOverlayImage() {
            return smallOverlayImage;
        }

        /**
         * Sets the contact image of pushed content.
         *
         * @param contactImage Contact image as byte array.
         */
        public final void setContactImage(byte[] contactImage) {
            this.contactImage = contactImage;
        }

        /**
         * Sets the large overlay image of pushed content.
         *
         * @param largeOverlayImage Large overlay image as byte array.
         */
        public final void setLargeOverlayImage(byte[] largeOverlayImage) {
            this.largeOverlayImage = largeOverlayImage;
        }

        /**
         * Sets the small overlay image of pushed content.
         *
         * @param smallOverlayImage Small overlay image as byte array.
         */
        public final void setSmallOverlayImage(byte[] smallOverlayImage) {
            this.smallOverlayImage = smallOverlayImage;
        }
    }

    /**
     * Displayed content data holder class. Includes image data of displayed content.
     */
    @Keep
    public final static class EngageDisplayedContent {

        private final String phoneNumber;

        private final String callerName;

        private final long callTime;

        private byte[] imageData;

        /**
         * Only phoneNumber must be non-null; callerName may be null and imageData starts null.
         */
        public EngageDisplayedContent(@NonNull String phoneNumber,
                                      String callerName,
                                      long callTime) {
            Intrinsics.checkNotNullParameter(phoneNumber, "phoneNumber");
            this.phoneNumber = phoneNumber;
            this.callerName = callerName;
            this.callTime = callTime;
        }

        /**
         * Returns the phone number of displayed content.
         *
         * @return Phone number string.
         */
        public final String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * Returns the caller name of displayed content.
         *
         * @return Caller name string.
         */
        public final String getCallerName() {
            return callerName;
        }

        /**
         * Returns the call time of displayed content.
         *
         * @return Call time.
         */
        public final long getCallTime() {
            return callTime;
        }

        /**
         * Returns the image data of displayed content.
         *
         * @return Image data as byte array.
         */
        public final byte[] getImageData() {
            return imageData;
        }

        /**
         * Sets the image data of displayed content.
         *
         * @param data Image data as byte array.
         */
        public final void setImageData(byte[] data) {
            imageData = data;
        }

        /**
         * Returns the string representation of displayed content.
         *
         * @return String representation of fields.
         */
        @NonNull
        @Override
        public String toString() {
            // With no image the text ends "image is  null" (empty word, two spaces); with an image
            // it ends "image is not null".
            return "number: " + phoneNumber +
                    " - name: " + callerName +
                    " - callTime: " + callTime +
                    " - image is " + (imageData == null ? "" : "not") + " null";
        }
    }

    public static final String UNKNOWN_NUMBER = "UNKNOWN_REGISTERED_NUMBER";
    /**
     * Singleton instance of EngageApp.
     */
    private static final EngageApp engageAppInst = new EngageApp();
    /**
     * The companion object of the class.
     */
    public static final Companion Companion = new Companion();
    private EngageApp() {
    }

    /**
     * Helper class for EngageApp.
     */
    @Keep
    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the the singleton instance of EngageApp.
         */
        public final EngageApp getInstance() {
            // The check is done on every call, so the instance is never handed out before the core
            // service exists.
            try {
                if (isInitialized()) {
                    return engageAppInst;
                } else {
                    // Callers must initialize Engage before using the instance; otherwise this
                    // exception is thrown.
                    throw new EngageInitException("Engage is not initialized.");
                }
            } catch (Throwable throwable) {
                // rethrow passes the exception on as it is, without wrapping it.
                throw rethrow(throwable);
            }
        }

        /**
         * Returns true if EngageApp successfully initialized Engage Core.
         */
        public final boolean isInitialized() {
            // Initialization is judged only by whether the core service has been set.
            return EngageModules.engageCoreService != null;
        }

        /**
         * Checks whether an incoming push message belongs to Engage.
         *
         * @param pushMessageData Data parameter of incoming push message.
         * @return The flag that represents the message is sent by Engage or not.
         */
        public final boolean isEngageMessage(Map<String, String> pushMessageData) {
            // A null map is answered before the core service is touched, so it returns false even
            // when Engage is not initialized.
            if (pushMessageData == null) {
                return false;
            }
            // Unlike the null case, this line needs the core service to be set.
            return EngageModules.INSTANCE.getEngageCoreService()
                    .isEngageMessage(pushMessageData);
        }

        /**
         * Returns true if the app is enabled.
         *
         * @param context The application context.
         */
        public final boolean isEnabled(@NonNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            return EngageModules.INSTANCE.getEngageCoreService()
                    .isEnabled(context);
        }

        /**
         * Returns true if the registered phone number is verified by the Engage network.
         *
         * @param context     The application context.
         * @param phoneNumber The registered phone number that needs to be verified.
         */
        public final boolean isPhoneNumberRegistered(@NonNull Context context,
                                                     @NonNull String phoneNumber) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The name given in the failure message is "number", not "phoneNumber".
            Intrinsics.checkNotNullParameter(phoneNumber, "number");

            return EngageModules.INSTANCE.getEngageCoreService()
                    .isPhoneNumberRegistered(context, phoneNumber);
        }

        /**
         * Returns the list of registered, Engage verified phone numbers.
         *
         * @param context The application context.
         */
        public final List<String> getRegisteredPhoneNumbers(@NonNull Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            return EngageModules.INSTANCE.getEngageCoreService()
                    .getRegisteredPhoneNumbers(context);
        }

        /**
         * Returns the Engage version of the current SDK.
         */
        public final String getSdkVersion() {
            return EngageModules.INSTANCE.getEngageCoreService()
                    .getSdkVersion();
        }

        /**
         * Receiver for the pushed content of Engage network.
         *
         * @param listener The listener
         */
        public final void setContentPushedListener(@Nullable OnEngageContentPushedListener listener) {
            EngageModules.contentListenerHolder.pushedListener = listener;
        }

        /**
         * Receiver for the displayed content of Engage network.
         *
         * @param listener The listener
         */
        public final void setContentDisplayedListener(@Nullable OnEngageContentDisplayedListener listener) {
            EngageModules.contentListenerHolder.displayedListener = listener;
        }

        /**
         * Throws the given throwable without declaring it, so checked exceptions pass unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // Because T is inferred as unchecked, a checked exception leaves here without being
            // declared; the return type only lets callers write "throw rethrow(...)".
            throw (T) thrown;
        }
    }

    /**
     * Returns the the singleton instance of EngageApp.
     */
    public static final EngageApp getInstance() {
        return Companion.getInstance();
    }

    /**
     * Returns true if EngageApp successfully initialized Engage Core.
     */
    public static final boolean isInitialized() {
        return Companion.isInitialized();
    }

    /**
     * Checks whether an incoming push message belongs to Engage.
     *
     * @param pushMessageData Data parameter of incoming push message.
     * @return The flag that represents the message is sent by Engage or not.
     */
    public static final boolean isEngageMessage(Map<String, String> pushMessageData) {
        return Companion.isEngageMessage(pushMessageData);
    }

    /**
     * Returns true if the app is enabled.
     *
     * @param context The application context.
     */
    public static final boolean isEnabled(@NonNull Context context) {
        return Companion.isEnabled(context);
    }

    /**
     * Returns true if the registered phone number is verified by the Engage network.
     *
     * @param context     The application context.
     * @param phoneNumber The registered phone number that needs to be verified.
     */
    public static final boolean isPhoneNumberRegistered(@NonNull Context context,
                                                        @NonNull String phoneNumber) {
        return Companion.isPhoneNumberRegistered(context, phoneNumber);
    }

    /**
     * Returns the list of registered, Engage verified phone numbers.
     *
     * @param context The application context.
     */
    public static final List<String> getRegisteredPhoneNumbers(@NonNull Context context) {
        return Companion.getRegisteredPhoneNumbers(context);
    }

    /**
     * Returns the Engage version of the current SDK.
     */
    public static final String getSdkVersion() {
        return Companion.getSdkVersion();
    }

    /**
     * Receiver for the pushed content of Engage network.
     *
     * @param listener The listener
     */
    public static final void setContentPushedListener(@Nullable OnEngageContentPushedListener listener) {
        Companion.setContentPushedListener(listener);
    }

    /**
     * Receiver for the displayed content of Engage network.
     *
     * @param listener The listener
     */
    public static final void setContentDisplayedListener(@Nullable OnEngageContentDisplayedListener listener) {
        Companion.setContentDisplayedListener(listener);
    }

    /**
     * Changes the registered phone number.
     *
     * @param from    The old, previously registered phone number.
     * @param to      The new phone number.
     * @param handler The number change handler.
     */
    public final void changeNumber(@NonNull String from,
                                   @NonNull String to,
                                   @NonNull EngageNumberChangeHandler handler) {
        // The names reported if these checks fail are "fromOldNumber" and "toNewNumber".
        Intrinsics.checkNotNullParameter(from, "fromOldNumber");
        Intrinsics.checkNotNullParameter(to, "toNewNumber");
        Intrinsics.checkNotNullParameter(handler, "handler");

        // This and the other instance methods read the core service directly and fail with a
        // NullPointerException when it is unset, not with EngageInitException.
        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.changeNumber(from, to, handler);
    }

    /**
     * Returns the worker interval value for cleaning process.
     */
    public final int getCleanWorkerInterval() throws EngageParameterException {
        // Only a null core service is checked here; the declared EngageParameterException comes
        // from the service call.
        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        return engageCoreService.getCleanWorkerInterval();
    }

    /**
     * Handles an incoming Engage push message.
     *
     * @param pushMessageData Data parameter of incoming push message.
     */
    public final void handlePushMessage(@NonNull Map<String, String> pushMessageData) {
        Intrinsics.checkNotNullParameter(pushMessageData, "pushMessageData");

        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.handlePushMessage(pushMessageData);
    }

    /**
     * Forwards a new push token from host app to Engage SDK.
     *
     * @param token The new custom token of the app.
     */
    public final void onCustomTokenRefreshed(@NonNull String token) {
        Intrinsics.checkNotNullParameter(token, "token");

        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.onCustomTokenRefreshed(token);
    }

    /**
     * Notifies the SDK that a permission may have been changed by the user.
     */
    public final void onPermissionChanged() {
        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.onPermissionChanged();
    }

    /**
     * Starts registration for an initialized EngageApp instance.
     *
     * @param phoneNumber         The phone number that needs to be registered.
     * @param registrationHandler The handler of registration process.
     */
    public final void register(@NonNull String phoneNumber,
                               @NonNull EngageRegistrationHandler registrationHandler) {
        // The failure message names the parameter "number".
        Intrinsics.checkNotNullParameter(phoneNumber, "number");
        Intrinsics.checkNotNullParameter(registrationHandler, "registrationHandler");

        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.register(phoneNumber, registrationHandler);
    }

    /**
     * Sets the worker interval value for cleaning process.
     *
     * @param hour Interval.
     */
    public final void setCleanWorkerInterval(int hour) {
        // hour is passed on unchecked; any range rule is left to the core service.
        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.setCleanWorkerInterval(hour);
    }

    /**
     * Sets the enabled state of the app.
     *
     * @param value The state of the app.
     */
    public final void setEnabled(boolean value) {
        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.setEnabled(value);
    }

    /**
     * Starts unregister process to remove the phone number from Engage.
     *
     * @param phoneNumber The phone number that needs to be unregistered.
     * @param handler     The callback that provides success/failure feedback of unregistration.
     */
    public final void unregister(@NonNull String phoneNumber,
                                 @NonNull EngageUnregistrationHandler handler) {
        Intrinsics.checkNotNullParameter(phoneNumber, "number");
        Intrinsics.checkNotNullParameter(handler, "handler");

        EngageCoreService engageCoreService = EngageModules.engageCoreService;
        Intrinsics.checkNotNull(engageCoreService);
        engageCoreService.unregister(phoneNumber, handler);
    }

    /**
     * Helper class for configurating Engage SDK settings.
     */
    @Keep
    public static final class Settings {
        /**
         * Singleton instance of Settings.
         */
        public final static Settings INSTANCE = new Settings();

        private Settings() {
        }

        /**
         * Stores a custom key-value pair as extra metadata.
         *
         * @param key   A key word that represents the given [value].
         * @param value An arbitrary parameter value to send additional user-related
         *              params on SDK requests.
         */
        public static final void putCustomMetadata(@NonNull String key,
                                                   @NonNull Object value) {
            // Both key and value must be non-null; the value is stored as given.
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");

            EngageAppParams.INSTANCE.setExtraMetadata(key, value);
        }

        /**
         * Sets minimum logging level of the Engage Logcat logging.
         *
         * @param level The minimum logging level.
         */
        public static final void setMinimumLoggingLevel(int level) {
            // level is passed on unchecked.
            L.INSTANCE.setLevel$engage_core_release(level);
        }

        /**
         * Sets Logcat log listener for logging operations.
         *
         * @param interceptor The self implementation of Engage log level interceptor.
         */
        public static final void setLoggingInterceptor(@NonNull IEngageLoggingInterceptor interceptor) {
            Intrinsics.checkNotNullParameter(interceptor, "interceptor");

            L.INSTANCE.setInterceptor$engage_core_release(interceptor);
        }
    }
}
