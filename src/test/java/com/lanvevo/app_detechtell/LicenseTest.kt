/*
 * Runs the licence login and the launch-time 24-hour revalidation against CheckLicenseStub, a JDK
 * HttpServer started on its default port by the tests that need it and stopped after each test.
 * Checks the loading state while a request is pending, the refusal toast, and that a refusal saves
 * nothing. Checks that a blank e-mail never reaches the network. Checks that a validation older
 * than 24 hours is asked again, with the server's answer overwriting the cache, while an
 * unreachable server leaves the cached values in charge.
 */
package com.lanvevo.app_detechtell

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.lanvevo.app_detechtell.login.LoginActivity
import com.sun.net.httpserver.HttpServer
import licenseserver.CheckLicenseStub
import org.junit.After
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

/** Job 2 (licence login) and job 1's 24-hour revalidation, against the check-license stand-in. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    /**
     * Nullable, so stopServer also works in tests that start no server.
     */
    private var server: HttpServer? = null

    @Before fun reset() = resetForegroundState()
    /**
     * stop(0) closes at once, freeing the port for the next test's server.
     */
    @After fun stopServer() { server?.stop(0) }

    private fun startServer() { server = CheckLicenseStub.start(CheckLicenseStub.DEFAULT_PORT) }

    /**
     * Returns right after the click, while the request is still in flight.
     */
    private fun tapVerify(email: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<Button>(R.id.btnVerify).performClick()
        return login
    }

    @Test
    fun refusedLoginSaysSoSavesNothingAndStays() {
        startServer()
        val login = tapVerify("cliente@exemplo.com")
        // Checked before idling, while the request has not been answered yet.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(login.findViewById<Button>(R.id.btnVerify).isEnabled)
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Nenhuma licença ativa para este e-mail.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(login.findViewById<Button>(R.id.btnVerify).isEnabled)
        assertFalse(login.isFinishing)
        assertNull(prefs.userEmail)
        // Zero, so no validation time was written.
        assertEquals(0L, prefs.lastValidationTimestamp)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun blankEmailIsRefusedWithoutACall() {
        // Two spaces trim to empty, so the call is never made.
        val login = tapVerify("  ")
        assertEquals("Digite o e-mail usado na compra.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
        // Waiting in real time would let a stray network reply show a second toast; the count
        // stays at 1.
        idleRealTime(500)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun staleValidationAsksTheServerAndStoresItsAnswer() {
        startServer()
        // Twenty-five hours back, one hour past the revalidation limit.
        val staleAt = System.currentTimeMillis() - 25 * 3600000L
        activeLicence(validatedAt = staleAt)
        val main = launchApp().get()
        idleUntil { main.isFinishing }
        // The server's answer is stored even though it is not "active", the time is refreshed, and
        // the app falls back to login.
        assertEquals("inactive", prefs.licenseStatus)
        assertTrue(prefs.lastValidationTimestamp > staleAt)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun unreachableServerLeavesTheCachedStatusToDecide() {
        // No server is started here, so the revalidation request fails.
        val staleAt = System.currentTimeMillis() - 25 * 3600000L
        activeLicence(validatedAt = staleAt)
        val main = launchApp().get()
        idleRealTime(1000)
        assertFalse(main.isFinishing)
        assertEquals("Monitoramento Desligado", main.findViewById<android.widget.TextView>(R.id.tvStatus).text)
        assertEquals("active", prefs.licenseStatus)
        // Both cached values are untouched after the failure.
        assertEquals(staleAt, prefs.lastValidationTimestamp)
    }
}
