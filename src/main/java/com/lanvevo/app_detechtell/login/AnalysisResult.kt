package com.lanvevo.app_detechtell.login

/**
 * Persisted as JSON by PreferenceManager. verdict is the label shown to the user, verdictType the
 * decision behind it.
 */
data class AnalysisResult(
    val packageName: String,
    val appName: String,
    val score: Int,
    val verdict: String,
    val reasons: List<String>,
    val timestamp: Long,
    val isHighConfidence: Boolean,
    val verdictType: DetectionVerdict
)
