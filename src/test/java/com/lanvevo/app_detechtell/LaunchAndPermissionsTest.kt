/*
 * Launches the app as the launcher would and checks where it goes. MainActivity finishes and
 * starts LoginActivity unless a recent licence with status "active" is cached. With such a
 * licence, the main screen shows monitoring off and a disabled details button. Then checks that
 * each permission switch opens its Settings screen, and that tapping an already granted
 * usage-access switch opens nothing. resetForegroundState runs before every test.
 */
package com.lanvevo.app_detechtell

import android.provider.Settings
import com.lanvevo.app_detechtell.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1 (launch with a cached licence) and job 6 (permission switches). */
@RunWith(RobolectricTestRunner::class)
class LaunchAndPermissionsTest {
    @Before fun reset() = resetForegroundState()

    @Test
    fun launchWithoutSavedEmailOpensLogin() {
        val main = launchApp().get()
        // Finishing right after launch means MainActivity left during its own startup.
        assertTrue(main.isFinishing)
        // nextStartedActivity removes the intent it returns, so each call sees the next start in
        // order.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchWithRecentActiveLicenceShowsMainScreen() {
        activeLicence()
        val main = launchApp().get() as MainActivity
        assertFalse(main.isFinishing)
        assertEquals("Monitoramento Desligado", main.findViewById<android.widget.TextView>(R.id.tvStatus).text)
        // The details button stays disabled while monitoring is off.
        assertFalse(main.findViewById<android.widget.Button>(R.id.btnSettings).isEnabled)
    }

    @Test
    fun launchWithCachedStatusOtherThanActiveOpensLogin() {
        activeLicence()
        // Overwritten after activeLicence, so the status is the only difference from the previous
        // test.
        prefs.licenseStatus = "expired"
        assertTrue(launchApp().get().isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionSwitchesOpenTheirSettings() {
        activeLicence()
        setUsageAccess(false)
        val main = launchApp().get()
        val usage = main.findViewById<android.widget.CompoundButton>(R.id.switchUsageAccess)
        usage.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        setUsageAccess(true)
        usage.isChecked = true
        usage.performClick()
        assertTrue(usage.isChecked)
        // Null because the settings intent above was already taken and this tap started nothing
        // new.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        val battery = main.findViewById<android.widget.CompoundButton>(R.id.switchOptBattery)
        // Unchecked before the tap, so the tap turns it on and requests the exemption for this
        // app's own package URI.
        battery.isChecked = false
        battery.performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        val notif = main.findViewById<android.widget.CompoundButton>(R.id.switchOptNotif)
        notif.isChecked = false
        notif.performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
