package com.zaltevo.engage.core.util

/**
 * Mobile country codes to languages and regions, filled by PhoneNumberParser on first use.
 */
object MccRegionMap {
    /**
     * Empty until PhoneNumberParser first runs. A lookup before then finds nothing.
     */
    val mccToLanguage = HashMap<Int, String>()
    val mccToRegion = HashMap<Int, String>()
}
