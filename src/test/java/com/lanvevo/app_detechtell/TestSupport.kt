package com.lanvevo.app_detechtell

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.lanvevo.app_detechtell.login.PreferenceManager
import com.lanvevo.app_detechtell.login.SystemEvent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()
val prefs: PreferenceManager get() = PreferenceManager(app)

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
@Suppress("UNCHECKED_CAST")
fun launchApp(): ActivityController<Activity> {
    // Null when the manifest declares no MAIN/LAUNCHER activity; the !! then fails the test at
    // once.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

/** Opens the activity that the app last asked Android to start. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> followStartedActivity(): T {
    // Robolectric hands each started intent out only once; with none queued, reading component
    // below throws.
    val intent = shadowOf(app).nextStartedActivity
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
}

/**
 * These fields are static, so without this reset a value left by one test would carry into the
 * next.
 */
fun resetForegroundState() {
    DetechtellApplication.lastForegroundTimestamp = 0
    DetechtellApplication.lastHandledForegroundTimestamp = 0
    DetechtellApplication.skipNextForegroundAnalysis = false
}

/**
 * Pass an older validatedAt to model a licence that was last checked long ago.
 */
fun activeLicence(validatedAt: Long = System.currentTimeMillis()) {
    prefs.userEmail = "cliente@exemplo.com"
    prefs.licenseStatus = "active"
    prefs.lastValidationTimestamp = validatedAt
}

/** Usage access as the user left it in the system settings (Robolectric's app ops allow all by default). */
fun setUsageAccess(granted: Boolean) {
    val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode = if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)
}

/** Installs a user app; with launcher = false it has no icon in the app drawer. */
fun installApp(pkg: String, installedAt: Long = System.currentTimeMillis() - 30 * 86400000L, launcher: Boolean = true, browser: Boolean = false) {
    val info = PackageInfo().apply {
        packageName = pkg
        firstInstallTime = installedAt
        applicationInfo = ApplicationInfo().apply { packageName = pkg; name = pkg; nonLocalizedLabel = "App $pkg" }
    }
    val pm = shadowOf(app.packageManager)
    pm.installPackage(info)
    fun resolve() = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info.applicationInfo } }
    if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolve())
    if (browser) pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://")), resolve())
}

/**
 * The class name matches the "$pkg.Main" activity that installApp registers.
 */
fun resumed(pkg: String, at: Long) = SystemEvent(pkg, "$pkg.Main", at, UsageEvents.Event.ACTIVITY_RESUMED)
fun paused(pkg: String, at: Long) = SystemEvent(pkg, "$pkg.Main", at, UsageEvents.Event.ACTIVITY_PAUSED)

/** Runs the main Looper until done() holds, giving OkHttp's thread real time to answer. */
fun idleUntil(done: () -> Boolean) {
    // At most 100 rounds of 50 ms, about 5 seconds, before the test fails.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not reached")
}

/** Runs the main Looper while real time passes, for calls whose answer changes nothing on screen. */
fun idleRealTime(millis: Long) {
    // The count truncates: 120 ms gives two rounds, or 100 ms of sleep, and under 50 ms gives
    // none.
    repeat((millis / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
