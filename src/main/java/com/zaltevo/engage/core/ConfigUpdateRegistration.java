package com.zaltevo.engage.core;

import androidx.annotation.Keep;

/**
 * Singleton to store update listener in a config update process.
 */
@Keep
public final class ConfigUpdateRegistration {

    /**
     * Interface definition for a callback to be invoked when configuration cycle has finished.
     */
    @Keep
    public interface OnConfigUpdateReceived {

        /**
         * Called when configurations are received.
         */
        void onReceived();
    }

    /**
     * Singleton instance of ConfigUpdateRegistration.
     */
    public static final ConfigUpdateRegistration INSTANCE = new ConfigUpdateRegistration();

    /**
     * Static, so registerListener and setUpdateListener write this one shared slot; the last write
     * wins and passing null clears it.
     */
    private static OnConfigUpdateReceived updateListener;

    private ConfigUpdateRegistration() {
    }

    /**
     * Registers the update listener.
     *
     * @param listener The update listener.
     */
    public static final void registerListener(OnConfigUpdateReceived listener) {
        updateListener = listener;
    }

    /**
     * Returns the update listener of ConfigUpdateRegistration.
     *
     * @return The OnConfigUpdateReceived listener.
     */
    public final OnConfigUpdateReceived getUpdateListener() {
        return updateListener;
    }

    /**
     * Sets the update listener of ConfigUpdateRegistration.
     *
     * @param updateListener The update listener.
     */
    public final void setUpdateListener(OnConfigUpdateReceived updateListener) {
        // Although written through this, the target is the static field, so it replaces the
        // listener set by registerListener too.
        this.updateListener = updateListener;
    }
}
