/*
 * Checks HeuristicEngine.analyze against one fixed `now`. The scores the engine gives depend on
 * how long ago an app was seen, plus a bonus for the last app. The cut-offs turn a score into a
 * verdict. Further rules blame an app that opened a browser within seconds, drop very short
 * visits, and push down trusted or excluded packages. Each test installs the packages its events
 * name before analysing.
 */
package com.lanvevo.app_detechtell

import com.lanvevo.app_detechtell.alert.HeuristicEngine
import com.lanvevo.app_detechtell.login.AnalysisResult
import com.lanvevo.app_detechtell.login.DetectionVerdict
import com.lanvevo.app_detechtell.login.SystemEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the analysis (job 5) and the recent-apps ranking (job 7) rest on. */
@RunWith(RobolectricTestRunner::class)
class HeuristicEngineTest {
    /**
     * Captured once, so the event offsets and the analysis share the same reference instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Passing now explicitly keeps the time gaps exact regardless of how long the test takes.
     */
    private fun analyze(vararg events: SystemEvent): AnalysisResult = HeuristicEngine(app).analyze(events.toList(), now)

    @Test
    fun timeWindowsAndTheEightAndTwelveThresholds() {
        installApp("com.example.app")
        // seen 5 s before: 8 + 5 for the last app = 13, principal suspect
        val close = analyze(resumed("com.example.app", now - 5_000))
        // 13 clears the 12 cut-off, while 10 and 8 below clear only the 8 one and 6 clears
        // neither.
        assertEquals(DetectionVerdict.PRINCIPAL_SUSPECT, close.verdictType)
        assertEquals(13, close.score)
        assertTrue(close.isHighConfidence)
        // 20 s before: 5 + 5 = 10, only possible responsible
        val recent = analyze(resumed("com.example.app", now - 20_000))
        assertEquals(DetectionVerdict.POSSIBLE_RESPONSIBLE, recent.verdictType)
        assertFalse(recent.isHighConfidence)
        // 45 s before: 3 + 5 = 8, still possible; 80 s before: 1 + 5 = 6, nobody
        assertEquals(8, analyze(resumed("com.example.app", now - 45_000)).score)
        val old = analyze(resumed("com.example.app", now - 80_000))
        assertEquals(DetectionVerdict.NO_RELEVANT_SUSPECT, old.verdictType)
        // No suspect is reported as an empty package name.
        assertEquals("", old.packageName)
    }

    @Test
    fun browserOpenedRightAfterAnAppBlamesThatApp() {
        installApp("com.example.app")
        installApp("com.example.browser", browser = true)
        // The app is seen at −8 s and the browser at −6 s; the 2 s gap counts as a redirect, so
        // the app is blamed.
        val redirect = analyze(resumed("com.example.app", now - 8_000), resumed("com.example.browser", now - 6_000))
        assertEquals("com.example.app", redirect.packageName)
        assertTrue(redirect.reasons.contains("Redirecionou para propaganda"))
        assertEquals(DetectionVerdict.PRINCIPAL_SUSPECT, redirect.verdictType)
        // four seconds apart is no redirect: the browser, seen last, ranks first
        val apart = analyze(resumed("com.example.app", now - 9_000), resumed("com.example.browser", now - 5_000))
        // At −9 s and −5 s the gap is 4 s, so there is no redirect and the later browser wins.
        assertEquals("com.example.browser", apart.packageName)
    }

    @Test
    fun visitUnder700msDropsTheSuspect() {
        installApp("com.example.app")
        // A 500 ms visit (−5000 to −4500) is under 700 ms, so the app is dropped entirely.
        assertEquals("", analyze(resumed("com.example.app", now - 5_000), paused("com.example.app", now - 4_500)).packageName)
        val quick = analyze(resumed("com.example.app", now - 5_000), paused("com.example.app", now - 4_200))
        // An 800 ms visit (−5000 to −4200) keeps the app and scores 15, two more than the same
        // resume alone scored.
        assertEquals(15, quick.score)
        assertTrue(quick.reasons.contains("Abriu e fechou rapidamente"))
    }

    @Test
    fun trustedAppsAndExclusionsArePenalisedUntilAReinstall() {
        installApp("com.whatsapp")
        // A trusted package at −5 s, the timing that gave 13 points above, yields no suspect.
        assertEquals("", analyze(resumed("com.whatsapp", now - 5_000)).packageName)

        val installedAt = now - 30 * 86400000L
        installApp("com.example.app", installedAt = installedAt)
        // The exclusion is stored together with this install time and event count.
        prefs.addToExclusionList("com.example.app", installedAt, 1)
        assertEquals("", analyze(resumed("com.example.app", now - 5_000)).packageName)

        // Reinstalling with a newer install time (one minute ago) no longer matches the stored
        // exclusion, so the app is named again.
        shadowOf(app.packageManager).removePackage("com.example.app")
        installApp("com.example.app", installedAt = now - 60_000)
        assertEquals("com.example.app", analyze(resumed("com.example.app", now - 5_000)).packageName)
    }
}
