package com.lanvevo.app_detechtell

import android.app.Activity
import android.app.Application
import android.os.Bundle

class DetechtellApplication : Application() {

    companion object {
        // Time the app last came to the foreground; MainActivity.onResume analyses each new value once
        var lastForegroundTimestamp: Long = 0
        /**
         * The foreground time MainActivity last analysed; both values live only in memory, so a
         * new process starts them at 0 again.
         */
        var lastHandledForegroundTimestamp: Long = 0
        // Set before opening a screen of our own, so coming back from it is not taken for a return after an ad
        var skipNextForegroundAnalysis: Boolean = false
    }

    /**
     * Started but not yet stopped activities; 0 means the app is in the background. Moving between
     * its own screens keeps it above 0, because the next activity starts before the previous one
     * stops.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The first started activity after none means the app came to the foreground
                if (startedActivities++ == 0) lastForegroundTimestamp = System.currentTimeMillis()
            }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
