package com.zaltevo.engage.core.storage

/**
 * Holds the process's one [Storage], set by StorageHelper.getInstance.
 */
object StorageRegistry {
    @JvmField
    var database: Storage? = null

    var storage: Storage?
        get() = database
        set(value) {
            database = value
        }
}
