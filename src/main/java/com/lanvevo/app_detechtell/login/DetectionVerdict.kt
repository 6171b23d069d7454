/*
 * The three outcomes an analysis can reach; AnalysisResult.verdictType holds one of them.
 */
package com.lanvevo.app_detechtell.login

enum class DetectionVerdict {
    PRINCIPAL_SUSPECT,
    POSSIBLE_RESPONSIBLE,
    NO_RELEVANT_SUSPECT
}
