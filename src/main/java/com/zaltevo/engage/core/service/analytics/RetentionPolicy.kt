package com.zaltevo.engage.core.service.analytics

/**
 * How long stored content is kept: TTL keeps it until its expiry.
 */
enum class RetentionPolicy {
    /**
     * SyncTask removes content by exp whatever policy it is passed.
     */
    TTL,
}
