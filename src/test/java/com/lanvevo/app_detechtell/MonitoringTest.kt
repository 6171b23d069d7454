/*
 * Covers the monitoring switch, MonitoringService's collection rounds and the analysis
 * MainActivity runs on launch, using Robolectric's shadow UsageStatsManager as the event source.
 * The switch needs usage access, and only then starts or stops the service and changes the status
 * and button. The service test checks that only events after lastProcessedTimestamp are recorded.
 * It also checks that one more round follows after 30 s and that none follows after destroy. The
 * last test launches with a licence, access, monitoring on and a recent event, and expects a saved
 * principal suspect.
 */
package com.lanvevo.app_detechtell

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import com.lanvevo.app_detechtell.login.DetectionVerdict
import com.lanvevo.app_detechtell.monitoring.MonitoringService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

/** Jobs 3 (monitoring switch), 4 (background recording) and 5 (automatic analysis on return). */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    @Before fun reset() = resetForegroundState()

    /**
     * The event type defaults to ACTIVITY_RESUMED; the class name is the package plus ".Main".
     */
    private fun addUsageEvent(pkg: String, at: Long, type: Int = UsageEvents.Event.ACTIVITY_RESUMED) {
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main").setTimeStamp(at).setEventType(type).build())
    }

    @Test
    fun switchStartsAndStopsTheServiceOnlyWithUsageAccess() {
        activeLicence()
        setUsageAccess(false)
        val main = launchApp().get()
        val switch = main.findViewById<CompoundButton>(R.id.switchMonitoring)
        // Without usage access the tap is undone: the switch stays off, a toast explains why, and
        // no service starts.
        switch.performClick()
        assertFalse(switch.isChecked)
        assertFalse(prefs.isMonitoringEnabled)
        assertEquals("Ative o 'Acesso de Uso' primeiro.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        setUsageAccess(true)
        // With access the same tap turns monitoring on, starts the service and enables the details
        // button.
        switch.performClick()
        assertTrue(prefs.isMonitoringEnabled)
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(main.findViewById<Button>(R.id.btnSettings).isEnabled)
        assertEquals("Procurando suspeito", main.findViewById<TextView>(R.id.tvStatus).text)

        // A third tap turns it off and stops the service.
        switch.performClick()
        assertFalse(prefs.isMonitoringEnabled)
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Monitoramento Desligado", main.findViewById<TextView>(R.id.tvStatus).text)
    }

    @Test
    fun serviceRecordsUsageEventsIntoTheHistory() {
        val now = System.currentTimeMillis()
        // One minute back, so the event at −120 s below lies before the query window.
        prefs.lastProcessedTimestamp = now - 60_000
        addUsageEvent("com.example.old", now - 120_000)
        addUsageEvent("com.example.game", now - 30_000)
        addUsageEvent("com.example.game", now - 20_000, UsageEvents.Event.ACTIVITY_PAUSED)
        // The start command posts the first round, which runs when the main looper is idled on the
        // next line.
        val controller = Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Monitoramento ativo: registrando os apps que aparecem na tela.", shadowOf(notification).contentText)
        // Only the two game events are recorded, in order and with their types.
        assertEquals(listOf("com.example.game" to UsageEvents.Event.ACTIVITY_RESUMED, "com.example.game" to UsageEvents.Event.ACTIVITY_PAUSED),
            prefs.getSystemEvents().map { it.packageName to it.type })
        // The service stores its own later clock reading, so it is at least the test's now.
        assertTrue(prefs.lastProcessedTimestamp >= now)

        // the next round adds only what came after, and stopping the service ends the rounds
        addUsageEvent("com.example.chat", System.currentTimeMillis())
        // 31 s passes the 30 s interval once: the chat event is added, for 3 entries.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals(3, prefs.getSystemEvents().size)
        // destroy cancels the rounds, so the news event is never recorded and the count stays 3.
        controller.destroy()
        addUsageEvent("com.example.news", System.currentTimeMillis())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals(3, prefs.getSystemEvents().size)
    }

    @Test
    fun returnAfterAnAdNamesThePrincipalSuspect() {
        val now = System.currentTimeMillis()
        // Installed an hour ago with no launcher entry.
        installApp("com.ads.flashlight", installedAt = now - 3600_000, launcher = false)
        addUsageEvent("com.ads.flashlight", now - 4_000)
        // MonitoringService already saved the same event: it counts once
        prefs.saveSystemEvents(listOf(resumed("com.ads.flashlight", now - 4_000)))
        activeLicence()
        setUsageAccess(true)
        prefs.isMonitoringEnabled = true

        // Launching with a licence, usage access and monitoring on runs the analysis before the
        // screen is read.
        val main = launchApp().get()
        assertEquals("Principal suspeito", main.findViewById<TextView>(R.id.tvStatus).text)
        assertEquals("Ver detalhes do suspeito", main.findViewById<Button>(R.id.btnSettings).text)
        val saved = prefs.getLastHighConfidenceResult()!!
        assertEquals("com.ads.flashlight", saved.packageName)
        assertEquals(DetectionVerdict.PRINCIPAL_SUSPECT, saved.verdictType)
        // The result is saved as the last high-confidence result with score 22.
        assertEquals(22, saved.score)
        // With monitoring on, launching also starts the service.
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
