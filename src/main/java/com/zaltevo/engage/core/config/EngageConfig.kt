package com.zaltevo.engage.core.config

/**
 * The host's configuration: its Engage id, the server, the challenge name and the clean interval in minutes.
 */
class EngageConfig(
    val tid: String,
    val apiUrl: String,
    val challengeConfig: String,
    var cleanupWorkerTimeInterval: Int,
)
