package com.zaltevo.engage.core

import com.zaltevo.engage.core.challenge.IChallenge
import com.zaltevo.engage.core.component.IContactComponent
import com.zaltevo.engage.core.component.IFirebaseComponent
import com.zaltevo.engage.core.component.IOverlayComponent
import com.zaltevo.engage.core.util.log.L

/**
 * The SDK's running parts: the core service (set once at start), the listeners, and the optional
 * parts, found by class name at run time.
 */
object EngageModules {
    @JvmField
    var engageCoreService: EngageCoreService? = null

    @JvmField
    val contentListenerHolder = ContentListenerHolder()

    /**
     * Null until start. EngageCoreServiceImpl reads it with !!, so it must be set before the
     * service's calls.
     */
    var dependencies: EngageDependencies? = null

    var challengeStrategy: IChallenge? = null

    val firebase = Part<IFirebaseComponent>("com.zaltevo.engage.firebase.FirebaseComponent")

    val components = Components()

    fun getEngageCoreService(): EngageCoreService? = engageCoreService

    /** An optional part: [component] is null when its class is not in the app. */
    class Part<T : Any>(private val className: String) {
        @Suppress("UNCHECKED_CAST")
        val component: T? by lazy {
            try {
                Class.forName(className).getDeclaredConstructor().newInstance() as T
            } catch (e: ReflectiveOperationException) {
                L.v("$className is not in the app")
                null
            }
        }
    }

    /**
     * Each getter reads the same lazy part, so repeated reads answer one instance.
     */
    class Components {
        private val contactsPart = Part<IContactComponent>("com.zaltevo.engage.contacts.ContactsComponent")
        private val overlayPart = Part<IOverlayComponent>("com.zaltevo.engage.overlay.OverlayComponent")
        private val customTokenPart = Part<Any>("com.zaltevo.engage.customtoken.CustomTokenComponent")

        val contacts: IContactComponent? get() = contactsPart.component
        val overlay: IOverlayComponent? get() = overlayPart.component
        val customToken: Any? get() = customTokenPart.component
    }
}
