/*
 * Ranks the apps that came to the foreground shortly before this app opened, and picks the one
 * most likely behind what the user just saw. analyze runs a fixed pipeline. It filters the events,
 * scores timing and order, adds package metadata, subtracts penalties, then picks a verdict. Each
 * stage mutates a shared map of SuspectData keyed by package. The order matters: penalties read
 * strongSignals set by earlier stages and may overwrite totalScore outright. When nothing
 * qualifies, the caller gets the placeholder result from createEmptyResult.
 */
package com.lanvevo.app_detechtell.alert

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import com.lanvevo.app_detechtell.config.PopularAppsTrustList
import com.lanvevo.app_detechtell.login.AnalysisResult
import com.lanvevo.app_detechtell.login.DetectionVerdict
import com.lanvevo.app_detechtell.login.PreferenceManager
import com.lanvevo.app_detechtell.login.SystemEvent

class HeuristicEngine(private val context: Context) {
    private val pm = context.packageManager
    private val prefManager = PreferenceManager(context)

    /**
     * A strong signal is evidence that lets generateVerdict claim a suspect on its own; weak ones
     * must add up.
     */
    private data class Signal(val text: String, val score: Int, val isStrong: Boolean = false)

    private enum class ReasonCategory {
        TIME, BEHAVIOR, INSTALLATION, REPETITION, FEATURES
    }

    /**
     * totalScore sums every point ever added, while groupedSignals keeps only one displayable
     * reason per category, so the two can diverge.
     */
    private class SuspectData(val packageName: String) {
        var totalScore: Int = 0
        val groupedSignals = mutableMapOf<ReasonCategory, Signal>()
        val strongSignals = mutableSetOf<String>()
        val auxiliarySignals = mutableSetOf<String>()
        val weakMetadata = mutableListOf<String>()

        fun addScore(points: Int) { totalScore += points }
        
        /**
         * Points are always added even when the text is not kept. For example, TIME 8 followed by
         * TIME 5 keeps the 8-point text but totals 13. A later signal replaces the stored one if
         * it is strong over a non-strong one or scores higher. Non-strong signals with zero or
         * negative score never reach auxiliarySignals.
         */
        fun addSignal(category: ReasonCategory, score: Int, text: String, isStrong: Boolean = false) {
            totalScore += score
            val existing = groupedSignals[category]
            if (existing == null || (isStrong && !existing.isStrong) || score > existing.score) {
                groupedSignals[category] = Signal(text, score, isStrong)
            }
            if (isStrong) strongSignals.add(text)
            else if (score > 0) auxiliarySignals.add(text)
        }

        /**
         * Metadata adds points and a reason but counts as neither strong nor auxiliary, so it
         * cannot satisfy hasEnoughSignals alone.
         */
        fun addWeakMetadata(score: Int, text: String) {
            totalScore += score
            weakMetadata.add(text)
        }
    }

    /**
     * appOpenedAt must be on the same millisecond clock as event timestamps, since deltas are
     * divided by 1000 to get seconds.
     */
    fun analyze(events: List<SystemEvent>, appOpenedAt: Long): AnalysisResult {
        if (events.isEmpty()) return createEmptyResult()
        
        val packagesOfBrowsers = getBrowserPackages()
        val consolidated = filterAndConsolidate(events, packagesOfBrowsers)
        if (consolidated.isEmpty()) return createEmptyResult()

        // Insertion order of this map follows newest-first resumes, which decides ties in
        // generateVerdict.
        val suspects = mutableMapOf<String, SuspectData>()
        processTemporalContext(consolidated, events, appOpenedAt, packagesOfBrowsers, suspects)
        applyPackageHeuristics(suspects, events)
        applyPenalties(suspects, events)
        return generateVerdict(suspects, appOpenedAt)
    }

    /**
     * Also collapses adjacent repeats: an event is kept only when its package or type differs from
     * the last kept one. So resume, resume for the same package becomes one, but A, B, A keeps all
     * three. Packages that cannot be looked up are dropped too, because isSystemApp treats them as
     * system.
     */
    private fun filterAndConsolidate(events: List<SystemEvent>, browserPackages: Set<String>): List<SystemEvent> {
        val launcherPkg = getDefaultLauncher()
        val keyboardPkg = getCurrentKeyboard()
        val filtered = mutableListOf<SystemEvent>()
        for (event in events) {
            val pkg = event.packageName
            if (pkg == context.packageName || pkg == launcherPkg || pkg == keyboardPkg) continue
            if (isSystemApp(pkg) && !browserPackages.contains(pkg)) continue
            if (filtered.isEmpty() || (filtered.last().packageName != pkg || filtered.last().type != event.type)) {
                filtered.add(event)
            }
        }
        return filtered
    }

    private fun processTemporalContext(
        consolidated: List<SystemEvent>,
        raw: List<SystemEvent>,
        appOpenedAt: Long,
        browserPackages: Set<String>,
        suspects: MutableMap<String, SuspectData>
    ) {
        // Reversed so index 0 is the most recent resume. A package may appear more than once here;
        // getOrPut reuses its SuspectData, so each appearance adds points again.
        val lastResumed = consolidated.filter { it.type == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED }.reversed()
        for (i in lastResumed.indices) {
            val event = lastResumed[i]
            val data = suspects.getOrPut(event.packageName) { SuspectData(event.packageName) }
            // Example: opened at 100000 ms, resumed at 92000 ms gives a delta of 8 s and 8 points.
            // A negative delta also lands in the first branch.
            val delta = (appOpenedAt - event.timestamp) / 1000
            
            when {
                delta <= 10 -> data.addSignal(ReasonCategory.TIME, 8, "Apareceu há poucos segundos")
                delta <= 30 -> data.addSignal(ReasonCategory.TIME, 5, "Apareceu há menos de 30s")
                delta <= 60 -> data.addSignal(ReasonCategory.TIME, 3, "Apareceu há menos de 1 minuto")
                delta <= 90 -> data.addSignal(ReasonCategory.TIME, 1, "Apareceu há pouco")
            }
            // Rank bonus: +5 for the newest resume, +2 for the next, nothing after.
            when (i) {
                0 -> data.addSignal(ReasonCategory.TIME, 5, "Último aplicativo identificado")
                1 -> data.addSignal(ReasonCategory.TIME, 2, "Segundo aplicativo identificado")
            }
            
            // prev is the next newer resume. A browser coming up within 3 s after this app is read
            // as this app redirecting, and the browser itself loses 4.
            if (i > 0) {
                val prev = lastResumed[i - 1]
                if (browserPackages.contains(prev.packageName)) {
                    // Integer division truncates: 50000 − 48500 ms gives 1 s, which qualifies.
                    val gap = (prev.timestamp - event.timestamp) / 1000
                    if (gap <= 3) {
                        val isTrusted = PopularAppsTrustList.TRUSTED_PACKAGES.contains(event.packageName)
                        data.addSignal(ReasonCategory.BEHAVIOR, 4, "Redirecionou para propaganda", isStrong = !isTrusted)
                        suspects.getOrPut(prev.packageName) { SuspectData(prev.packageName) }.addScore(-4)
                    }
                }
            }

            // A missing close event returns −1 and a zero duration matches no branch, so neither
            // adds anything. Under 700 ms the package is removed, discarding everything it scored
            // so far. A later appearance starts a fresh SuspectData.
            val duration = calculateDuration(event, raw)
            when {
                duration in 1..699 -> suspects.remove(event.packageName)
                duration in 700..15000 -> data.addSignal(ReasonCategory.BEHAVIOR, 2, "Abriu e fechou rapidamente")
                duration in 15001..60000 -> data.addSignal(ReasonCategory.BEHAVIOR, 1, "Ficou pouco tempo visível")
            }
        }
    }

    /**
     * Any exception skips the remaining checks for that package without notice; signals added
     * before the failure stay.
     */
    private fun applyPackageHeuristics(suspects: MutableMap<String, SuspectData>, rawEvents: List<SystemEvent>) {
        for (data in suspects.values) {
            try {
                val info = pm.getPackageInfo(data.packageName, PackageManager.GET_PERMISSIONS or PackageManager.GET_RECEIVERS or PackageManager.GET_ACTIVITIES)
                
                if (!hasLauncherActivity(data.packageName)) {
                    data.addSignal(ReasonCategory.FEATURES, 5, "Não possui ícone no menu", isStrong = true)
                }
                if (isExternalInstallationConfirmed(data.packageName)) {
                    data.addSignal(ReasonCategory.INSTALLATION, 3, "Instalado por arquivo baixado", isStrong = true)
                }
                val installAge = System.currentTimeMillis() - info.firstInstallTime
                when {
                    installAge < DateUtils.DAY_IN_MILLIS -> data.addSignal(ReasonCategory.INSTALLATION, 4, "Instalado hoje")
                    installAge < DateUtils.WEEK_IN_MILLIS -> data.addSignal(ReasonCategory.INSTALLATION, 2, "Instalado recentemente")
                }

                // Counts raw resumes, so repeats merged away by filterAndConsolidate still count
                // here.
                val freq = rawEvents.filter { it.packageName == data.packageName && it.type == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED }.size
                when {
                    freq >= 3 -> data.addSignal(ReasonCategory.REPETITION, 4, "Apareceu três vezes recentemente", isStrong = true)
                    freq == 2 -> data.addSignal(ReasonCategory.REPETITION, 2, "Apareceu duas vezes recentemente")
                }

                info.requestedPermissions?.let { 
                    if (it.contains("android.permission.SYSTEM_ALERT_WINDOW")) {
                        data.addWeakMetadata(1, "Pode exibir janelas sobre outros apps")
                    }
                }
                // Matches receiver class names containing "Boot" in any case. The break means at
                // most one point is added.
                info.receivers?.let { receivers ->
                    for (receiver in receivers) {
                        val name = receiver.name
                        if (name.contains("Boot", ignoreCase = true)) {
                            data.addWeakMetadata(1, "Inicia junto com o celular")
                            break
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Trusted packages that look untampered lose 10. User-excluded packages lose 15 and may be
     * ruled out entirely.
     */
    private fun applyPenalties(suspects: MutableMap<String, SuspectData>, rawEvents: List<SystemEvent>) {
        val excluded = prefManager.getExclusionList()
        for (data in suspects.values) {
            if (PopularAppsTrustList.TRUSTED_PACKAGES.contains(data.packageName) && isAppOriginalAndNormal(data)) {
                data.addScore(-10)
            }

            val entry = excluded.find { it.packageName == data.packageName } ?: continue
            try {
                val currentInfo = pm.getPackageInfo(data.packageName, 0)
                // A reinstall after the exclusion was recorded gives a newer firstInstallTime, so
                // the exclusion no longer applies.
                if (currentInfo.firstInstallTime > entry.firstInstallTime) continue
                data.addScore(-15)
                
                // Counts only resumes after the moment the user excluded the package.
                val reappearanceCount = rawEvents.count { 
                    it.packageName == data.packageName && 
                    it.type == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED &&
                    it.timestamp > entry.timestamp
                }

                // Matches substrings of the reason texts from processTemporalContext and
                // applyPackageHeuristics, so rewording those texts changes this check.
                val hasStrong = data.strongSignals.any { it.contains("Redirecionou") || it.contains("ícone") }
                if (!hasStrong && reappearanceCount < 3) {
                    // Overwrites rather than adds, putting the package far below the 8-point
                    // threshold so it can never be chosen.
                    data.totalScore = -100
                }
            } catch (e: Exception) {}
        }
    }

    private fun generateVerdict(suspects: Map<String, SuspectData>, appOpenedAt: Long): AnalysisResult {
        // sortedByDescending is stable, so among equal scores the more recently resumed package
        // wins.
        val best = suspects.values.filter { it.totalScore >= 8 }.sortedByDescending { it.totalScore }.firstOrNull() ?: return createEmptyResult()

        // One strong signal, or two distinct auxiliary texts, is required before any suspect
        // verdict.
        val hasEnoughSignals = best.strongSignals.isNotEmpty() || best.auxiliarySignals.size >= 2
        var canClaimPrincipal = hasEnoughSignals

        // TRAVA DE IDENTIDADE: apps confiáveis exigem evidência além de sinais de navegador
        if (PopularAppsTrustList.TRUSTED_PACKAGES.contains(best.packageName)) {
            // Strong signals whose text contains "navegador" are not counted as evidence here.
            val logicalEvidence = best.strongSignals.any { !it.contains("navegador") }
            if (!logicalEvidence && best.auxiliarySignals.size < 2) {
                canClaimPrincipal = false
            }
        }

        // Example: 13 points with a strong signal gives PRINCIPAL_SUSPECT. 10 points without
        // enough signals gives NO_RELEVANT_SUSPECT, yet the result still names that package.
        val verdict = when {
            best.totalScore >= 12 && canClaimPrincipal -> DetectionVerdict.PRINCIPAL_SUSPECT
            best.totalScore >= 8 && canClaimPrincipal -> DetectionVerdict.POSSIBLE_RESPONSIBLE
            else -> DetectionVerdict.NO_RELEVANT_SUSPECT
        }

        val label = when (verdict) {
            DetectionVerdict.PRINCIPAL_SUSPECT -> "Principal suspeito"
            DetectionVerdict.POSSIBLE_RESPONSIBLE -> "Possível responsável"
            else -> "Último aplicativo identificado"
        }

        // Category reasons come first in the order categories were first set, then metadata;
        // duplicates are removed before the cap.
        val finalReasons = best.groupedSignals.values.map { it.text } + best.weakMetadata
        return AnalysisResult(
            best.packageName,
            getAppName(best.packageName),
            best.totalScore,
            label,
            // Limit to 5 reasons
            finalReasons.distinct().take(5),
            appOpenedAt,
            verdict == DetectionVerdict.PRINCIPAL_SUSPECT,
            verdict
        )
    }

    /**
     * Takes the first matching close event in list order. That is the nearest one only when events
     * are sorted by time.
     */
    private fun calculateDuration(resumed: SystemEvent, all: List<SystemEvent>): Long {
        val paused = all.firstOrNull { 
            it.packageName == resumed.packageName && it.timestamp > resumed.timestamp && 
            isClosingEvent(it.type) 
        } ?: return -1
        return paused.timestamp - resumed.timestamp
    }

    /**
     * ACTIVITY_STOPPED is treated as closing only from Android Q on.
     */
    private fun isClosingEvent(type: Int): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            type == android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED || 
            type == android.app.usage.UsageEvents.Event.ACTIVITY_STOPPED
        } else type == android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
    }

    /**
     * Updated system apps count as system. A failed lookup also returns true, which excludes the
     * package.
     */
    private fun isSystemApp(packageName: String): Boolean {
        return try {
            val info = pm.getApplicationInfo(packageName, 0)
            (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (e: Exception) { true }
    }

    /**
     * Used both as a strong signal when absent and as a requirement for the trusted-app bonus.
     */
    private fun hasLauncherActivity(packageName: String): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        return pm.queryIntentActivities(intent, 0).isNotEmpty()
    }

    /**
     * The install source is only available from API 33; older devices always report false.
     */
    private fun isExternalInstallationConfirmed(packageName: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val source = pm.getInstallSourceInfo(packageName)
                source.packageSource == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE || 
                source.packageSource == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE
            } else false
        } catch (e: Exception) { false }
    }

    /**
     * All three conditions must hold before a trusted package gets its −10.
     */
    private fun isAppOriginalAndNormal(data: SuspectData): Boolean {
        return hasLauncherActivity(data.packageName) && !isExternalInstallationConfirmed(data.packageName) &&
               data.strongSignals.none { it.contains("navegador") }
    }

    /**
     * Null when no home activity resolves, in which case no package is skipped as launcher.
     */
    private fun getDefaultLauncher(): String? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    }

    /**
     * Browsers are taken to be every app that resolves a plain http VIEW intent.
     */
    private fun getBrowserPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"))
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.packageName }.toSet()
    }

    private fun getCurrentKeyboard(): String? {
        // The setting holds a component string, so the package is the part before the slash. A
        // null setting yields null.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.split("/")?.get(0)
    }

    /**
     * Falls back to the raw package name when the label cannot be loaded.
     */
    private fun getAppName(packageName: String): String {
        return try { pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString() } catch (e: Exception) { packageName }
    }

    /**
     * Uses the current time rather than appOpenedAt, with empty package and name strings.
     */
    private fun createEmptyResult() = AnalysisResult("", "", 0, "Nenhum suspeito recente identificado", emptyList(), System.currentTimeMillis(), false, DetectionVerdict.NO_RELEVANT_SUSPECT)
}
