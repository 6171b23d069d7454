package com.lanvevo.app_detechtell

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the app in Robolectric as Android
 * does from the launcher, follows the screen it opens and prints what that screen shows. With
 * -Demail=... it then types that e-mail on the login screen and taps "Verificar licença".
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        var screen = launchApp().get()
        // Without a saved licence the launched activity finishes and starts LoginActivity, so the
        // screen shown is the one it started.
        if (screen.isFinishing) screen = followStartedActivity()
        show(screen.javaClass.simpleName, screen.window.decorView)
        // Without -Demail the run stops after printing the first screen.
        val email = System.getProperty("email") ?: return
        // Stops if this screen has no e-mail field, as when a cached licence opens the main
        // screen.
        screen.findViewById<EditText>(R.id.etEmail)?.setText(email) ?: return
        screen.findViewById<Button>(R.id.btnVerify).performClick()
        // The licence answer arrives asynchronously, so the run waits until a toast appears.
        idleUntil { ShadowToast.getLatestToast() != null }
        println("Message: ${ShadowToast.getTextOfLatestToast()}")
        show(if (screen.isFinishing) followStartedActivity<android.app.Activity>().javaClass.simpleName else screen.javaClass.simpleName, screen.window.decorView)
    }

    private fun show(name: String, root: View) {
        println("Screen: $name")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            // Empty fields print their hint instead, so the prompts still show in the output.
            if (v is TextView) println("  ${v.javaClass.simpleName}: ${v.text.ifEmpty { v.hint ?: "" }}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }
}
