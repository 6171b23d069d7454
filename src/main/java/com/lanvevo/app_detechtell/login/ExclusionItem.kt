package com.lanvevo.app_detechtell.login

/**
 * An app the user said is not the culprit ("Não é este"), persisted as JSON by PreferenceManager.
 * timestamp is when it was excluded.
 */
data class ExclusionItem(
    val packageName: String,
    val firstInstallTime: Long,
    val timestamp: Long,
    val eventCount: Int
)
