package com.zaltevo.engage.core.config;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * The SDK's configuration and device identity.
 */
@Keep
public interface EngageParams {

    String getDeviceId(Context context);

    /**
     * Null until the local configuration is loaded.
     */
    EngageConfig getEngageConfig();

    /**
     * Sets the clean interval in minutes and answers the minutes kept.
     */
    int setCleanupWorkerTimeInterval(int interval);

    /**
     * A single entry of the custom metadata; the overload without arguments answers them all.
     */
    Object getExtraMetadata(String key);

    /**
     * All custom metadata, as the server gets it with the token.
     */
    Map<String, Object> getExtraMetadata();
}
