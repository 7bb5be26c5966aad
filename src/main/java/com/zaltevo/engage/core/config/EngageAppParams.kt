package com.zaltevo.engage.core.config

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import androidx.annotation.Keep
import com.zaltevo.engage.core.usecase.config.LocalConfigUseCase
import com.zaltevo.engage.core.prefs.EngagePrefs
import com.zaltevo.engage.core.util.AppPreferences
import com.zaltevo.engage.core.util.log.L
import java.security.MessageDigest
import java.util.UUID

/**
 * Simple implementation of [EngageParams] that uses a single [EngagePrefs] instance.
 */
@Keep
internal object EngageAppParams : EngageParams {
    private var config: EngageConfig? = null
    private val localConfigUseCase = LocalConfigUseCase(AppPreferences)
    /**
     * Not synchronized; concurrent writers would need outside locking.
     */
    private val extraMetadataMap = HashMap<String, Any>()
    private val prefs: EngagePrefs = AppPreferences

    /**
     * Loads the local configuration, null when the host has none.  Warns if it has already been loaded before.
     */
    fun initializeLocalConfig(context: Context): EngageConfig? {
        // A second call replaces the earlier config and does not merge with it.
        if (config != null)
            L.w("Engage has already been initialized but now being initialized again.")
        config = localConfigUseCase.execute(
            LocalConfigUseCase.Params(context.applicationContext)
        )
        return config
    }

    fun setExtraMetadata(key: String, value: Any) {
        extraMetadataMap[key] = value
    }

    /**
     * Gets a device unique id.  If none is stored yet, it is derived from the [MediaDrm] unique id
     * (falling back to ANDROID_ID) and then stored.
     */
    override fun getDeviceId(context: Context): String {
        val appContext = context.applicationContext
        var mediaDrm: MediaDrm? = null
        // A stored id always wins, so the DRM lookup and hashing run only until the first id is
        // saved.
        var uniqueId: String? = prefs.getDeviceId(appContext)
        if (null == uniqueId) {
            // Fixed scheme UUID for the MediaDrm; if the device does not support it, the
            // constructor throws and the ANDROID_ID fallback is used.
            val widevineUuid = UUID(-1301668207276963122L, -6645017420763422227L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    mediaDrm = MediaDrm(widevineUuid)
                    val deviceUniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    // The raw DRM id is hashed, so the stored value is always 64 lowercase hex
                    // characters, two per digest byte.
                    val md = MessageDigest.getInstance("SHA-256")
                    md.update(deviceUniqueId)
                    val bytes = md.digest()
                    uniqueId = bytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    System.out.print(e.toString())
                } finally {
                    // close() is used from API 28 on and release() below it; mediaDrm stays null if
                    // construction failed, so neither call runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mediaDrm?.close()
                    } else {
                        mediaDrm?.release()
                    }
                }
            }
            // Any exception above leaves uniqueId null, so ANDROID_ID becomes the id.
            val deviceId: String = uniqueId
                ?: Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            // Saved right away so later calls return the same id without touching MediaDrm.
            prefs.setDeviceId(appContext, deviceId)
            uniqueId = deviceId
        }
        return uniqueId
    }

    /**
     * Returns the loaded configuration, or null if it has not been initialized yet.
     */
    override fun getEngageConfig(): EngageConfig? {
        return config
    }

    /**
     * Sets the cleanup interval of the background content worker.  Setting a negative number will have the same
     * result as setting it to zero.  If it is set above zero but less than 15minutes, it will set it to 15minutes.
     *
     * @param interval in minutes
     * @return minutes set of background content worker cleanup interval
     */
    override fun setCleanupWorkerTimeInterval(interval: Int): Int {
        // A negative value is treated as zero, e.g. -5 gives 0, while 7 is raised to 15 below.
        var minutes = interval.coerceAtLeast(0)
        if (minutes == 0) {
            // minutes already set to zero
        } else if (minutes < 15) {
            minutes = 15
            L.w("Cleanup interval was less then 15min, setting it to 15min")
        }
        // Before initializeLocalConfig runs there is no config, so the value is only returned and
        // not kept.
        if (config != null) {
            config!!.cleanupWorkerTimeInterval = minutes
        }
        return minutes
    }

    override fun getExtraMetadata(key: String): Any? {
        return extraMetadataMap.get(key)
    }

    override fun getExtraMetadata(): Map<String, Any> = extraMetadataMap
}
