package com.zaltevo.engage.core.storage

/**
 * Holds the process's one [Storage], set by StorageHelper.getInstance.
 */
object StorageRegistry {
    /**
     * Null until the first getInstance call. Tests set it back to null to act as a new process.
     */
    @JvmField
    var storage: Storage? = null
}
