/*
 * Opens RecentAppsActivity through the main screen's details button and checks what it shows and
 * does. It shows the saved suspect card and the five most recent apps from the history, and falls
 * back to ranking the history when nothing is saved. It also shows an empty message when there is
 * nothing to rank, and refreshes on demand. "Não é este" excludes the suspect and clears the saved
 * result. The uninstall flow opens app details, then either clears the result when the package is
 * gone or shows the safe-mode banner. setUp gives every test an active licence, usage access and
 * monitoring on.
 */
package com.lanvevo.app_detechtell

import android.app.DownloadManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvevo.app_detechtell.alert.RecentAppsActivity
import com.lanvevo.app_detechtell.login.AnalysisResult
import com.lanvevo.app_detechtell.login.DetectionVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Job 7: the recent-apps screen, opened from the main screen's button. */
@RunWith(RobolectricTestRunner::class)
class RecentAppsTest {
    /**
     * One instant shared by the saved result and every event offset.
     */
    private val now = System.currentTimeMillis()
    private val suspect = "com.ads.flashlight"

    @Before
    fun setUp() {
        resetForegroundState()
        activeLicence()
        setUsageAccess(true)
        prefs.isMonitoringEnabled = true
    }

    /**
     * Saves a high-confidence result named "Lanterna" with two reasons for a package installed an
     * hour ago without a launcher entry.
     */
    private fun saveSuspect() {
        installApp(suspect, installedAt = now - 3600_000, launcher = false)
        prefs.saveLastHighConfidenceResult(AnalysisResult(suspect, "Lanterna", 22, "Principal suspeito",
            listOf("Não possui ícone no menu", "Instalado hoje"), now, true, DetectionVerdict.PRINCIPAL_SUSPECT))
    }

    /**
     * Robolectric records the started intent without launching it, so the screen is built here
     * from that very intent.
     */
    private fun openFromMainScreen(): ActivityController<RecentAppsActivity> {
        launchApp().get().findViewById<Button>(R.id.btnSettings).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RecentAppsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(RecentAppsActivity::class.java, intent).setup()
    }

    /**
     * True only when the view with this id is VISIBLE, not INVISIBLE or GONE.
     */
    private fun RecentAppsActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun RecentAppsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSavedSuspectAndTheFiveMostRecentApps() {
        saveSuspect()
        (1..6).forEach { installApp("com.example.app$it") }
        prefs.saveSystemEvents((1..6).map { resumed("com.example.app$it", now - 600_000 + it * 1000) } +
            resumed("com.example.app6", now - 500_000) + resumed(app.packageName, now - 400_000))
        val screen = openFromMainScreen().get()

        assertTrue(screen.visible(R.id.cvSuspect))
        assertTrue(!screen.visible(R.id.tvEmptyMessage))
        assertEquals("Principal suspeito", screen.text(R.id.tvVerdictTitle))
        assertEquals("Lanterna", screen.text(R.id.tvSuspectName))
        // Each reason is prefixed with "• " and the reasons are joined by newlines.
        assertEquals("• Não possui ícone no menu\n• Instalado hoje", screen.text(R.id.tvSuspectReasons))

        val list = screen.findViewById<RecyclerView>(R.id.rvRecentApps)
        // Five rows: this app's own package is left out, app6 appears once, and app1, the oldest,
        // falls off.
        assertEquals(5, list.adapter!!.itemCount)
        val first = list.getChildAt(0)
        // app6 comes first through its later −500 s event, ahead of its −594 s one.
        assertEquals("com.example.app6", first.findViewById<TextView>(R.id.tvPackageName).text)
        assertEquals("App com.example.app6", first.findViewById<TextView>(R.id.tvAppName).text)
        // The time is shown as HH:mm:ss.
        assertTrue(first.findViewById<TextView>(R.id.tvTimestamp).text.matches(Regex("Último acesso: \\d\\d:\\d\\d:\\d\\d")))
        // The fifth row is app2, so the rows run from newest to oldest.
        assertEquals("com.example.app2", list.getChildAt(4).findViewById<TextView>(R.id.tvPackageName).text)
        // Tapping a row opens the system details screen for that row's package.
        first.performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.example.app6", details.dataString)
    }

    @Test
    fun withoutASavedSuspectTheHistoryIsRankedOrTheEmptyMessageShows() {
        // No saved result and no history leaves only the empty message.
        assertTrue(openFromMainScreen().get().visible(R.id.tvEmptyMessage))

        // Two screens in one test, so the shared state is reset between them.
        resetForegroundState()
        installApp("com.example.game")
        // With one event ten minutes old and nothing saved, the card is filled from the ranked
        // history.
        prefs.saveSystemEvents(listOf(resumed("com.example.game", now - 600_000)))
        val screen = openFromMainScreen().get()
        assertTrue(screen.visible(R.id.cvSuspect))
        assertEquals("com.example.game", screen.text(R.id.tvSuspectPkg))
        assertTrue(!screen.visible(R.id.tvEmptyMessage))
    }

    @Test
    fun refreshReloadsTheHistory() {
        // Opened before the history exists; the refresh below has to load it.
        val screen = openFromMainScreen().get()
        installApp("com.example.game")
        prefs.saveSystemEvents(listOf(resumed("com.example.game", now - 600_000)))
        screen.findViewById<Button>(R.id.btnRefresh).performClick()
        assertEquals("Lista atualizada.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.rvRecentApps).adapter!!.itemCount)
    }

    @Test
    fun notThisOneExcludesTheAppAndRanksAgain() {
        saveSuspect()
        prefs.saveSystemEvents(listOf(resumed(suspect, now - 600_000)))
        val screen = openFromMainScreen().get()
        // The suspect is excluded and the saved result is cleared. Its only event is now excluded,
        // so ranking again leaves the empty message.
        screen.findViewById<Button>(R.id.btnNotThis).performClick()
        assertEquals(listOf(suspect), prefs.getExclusionList().map { it.packageName })
        assertNull(prefs.getLastHighConfidenceResult())
        assertTrue(!screen.visible(R.id.cvSuspect))
        assertTrue(screen.visible(R.id.tvEmptyMessage))
    }

    @Test
    fun uninstallOpensDetailsThenClearsTheResultOrShowsTheSafeModeBanner() {
        saveSuspect()
        val controller = openFromMainScreen()
        val screen = controller.get()
        // Uninstall opens the details screen for the suspect's package URI.
        screen.findViewById<Button>(R.id.btnUninstall).performClick()
        assertEquals("package:$suspect", shadowOf(app).nextStartedActivity.dataString)

        // Pausing and resuming stands for returning from Settings; the package is still installed,
        // so the safe-mode banner appears.
        controller.pause().resume()
        assertTrue(screen.visible(R.id.cvSafeModeWarning))
        screen.findViewById<Button>(R.id.btnViewSafeModeGuide).performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
        // With activity checking on, an intent nothing can handle throws
        // ActivityNotFoundException. The guide button then falls back to a toast.
        shadowOf(app).checkActivities(true)
        screen.findViewById<Button>(R.id.btnViewSafeModeGuide).performClick()
        assertEquals("Por favor, abra a pasta 'Downloads' no seu celular para ver o guia.", ShadowToast.getTextOfLatestToast())
        // Turned off again so the later starts are recorded normally.
        shadowOf(app).checkActivities(false)

        screen.findViewById<Button>(R.id.btnRetryUninstall).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // With the package gone, the next resume reports the removal, clears the saved result and
        // hides the card.
        shadowOf(app.packageManager).removePackage(suspect)
        controller.pause().resume()
        assertEquals("Aplicativo removido.", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getLastHighConfidenceResult())
        assertTrue(!screen.visible(R.id.cvSuspect))
    }
}
