/*
 * Main screen: it sends the user to login when there is no stored email or no active license,
 * keeps monitoring and system-permission switches in step with real device state, and looks for a
 * suspect app each time the app comes back to the foreground. onCreate runs checkFlow, which
 * either revalidates the license over the network or goes straight to verifyLicenseAndPermissions;
 * that step may open LoginActivity or start MonitoringService. onResume reads shared foreground
 * timestamps from DetechtellApplication to decide whether to run performAutomaticAnalysis. That
 * method feeds recent usage events to HeuristicEngine and stores high-confidence results in
 * PreferenceManager, and updateUI draws the screen from that stored result. Before other screens
 * are opened, DetechtellApplication.skipNextForegroundAnalysis is set so that coming back from
 * them does not start an analysis.
 */
package com.lanvevo.app_detechtell

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lanvevo.app_detechtell.alert.HeuristicEngine
import com.lanvevo.app_detechtell.alert.RecentAppsActivity
import com.lanvevo.app_detechtell.config.SupabaseConfig
import com.lanvevo.app_detechtell.databinding.ActivityMainBinding
import com.lanvevo.app_detechtell.login.DetectionVerdict
import com.lanvevo.app_detechtell.login.LicenseRequest
import com.lanvevo.app_detechtell.login.LicenseResponse
import com.lanvevo.app_detechtell.login.LoginActivity
import com.lanvevo.app_detechtell.login.PreferenceManager
import com.lanvevo.app_detechtell.login.SupabaseApi
import com.lanvevo.app_detechtell.login.SystemEvent
import com.lanvevo.app_detechtell.monitoring.MonitoringService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefManager: PreferenceManager
    /**
     * Foreground timestamp of the last analysis, used for the 2000 ms cooldown in onResume; it
     * starts at 0 and is reset whenever the activity is recreated.
     */
    private var lastAnalysisTimestamp: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefManager = PreferenceManager(this)
        setupListeners()
        // checkFlow may finish this activity, so the listeners are attached first on a fully bound
        // layout.
        checkFlow()
    }

    override fun onResume() {
        super.onResume()
        // Covers the case where checkFlow, or the license callback, has already called
        // openActivity and finished this screen.
        if (isFinishing) return
        val currentForegroundTimestamp = DetechtellApplication.lastForegroundTimestamp
        
        // Ignora uma única volta ao primeiro plano, marcando o timestamp como tratado
        if (DetechtellApplication.skipNextForegroundAnalysis) {
            // The flag is consumed once, and the current timestamp is marked handled so that a
            // later resume with the same timestamp is not seen as new.
            DetechtellApplication.skipNextForegroundAnalysis = false
            DetechtellApplication.lastHandledForegroundTimestamp = currentForegroundTimestamp
            return
        } else {
            // Verifica se é REALMENTE um novo evento que ainda não foi processado
            val isNewForegroundEvent = currentForegroundTimestamp > DetechtellApplication.lastHandledForegroundTimestamp
            // Example: last analysis at 10000 and foreground at 11500 gives 1500, which is not
            // over 2000, so the analysis is skipped and the timestamp stays unhandled.
            val isOutOfCooldown = currentForegroundTimestamp - lastAnalysisTimestamp > 2000 
            
            if (isNewForegroundEvent && isOutOfCooldown) {
                if (prefManager.licenseStatus == "active" && hasMandatoryPermissions()) {
                    if (prefManager.isMonitoringEnabled) {
                        // The timestamp is marked handled only when an analysis actually runs, so
                        // with an inactive license or monitoring off the same event can still be
                        // analyzed on a later resume.
                        DetechtellApplication.lastHandledForegroundTimestamp = currentForegroundTimestamp
                        performAutomaticAnalysis(currentForegroundTimestamp)
                    }
                }
            }
        }
        updateUI()
    }

    private fun setupListeners() {
        // The saved state is set before the listener is attached, so this assignment does not fire
        // the listener.
        binding.switchMonitoring.isChecked = prefManager.isMonitoringEnabled
        binding.switchMonitoring.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !hasMandatoryPermissions()) {
                Toast.makeText(this, "Ative o 'Acesso de Uso' primeiro.", Toast.LENGTH_SHORT).show()
                // Reverting the check fires this listener again with false, which saves monitoring
                // as disabled, stops the service and refreshes the UI.
                binding.switchMonitoring.isChecked = false
                return@setOnCheckedChangeListener
            }
            prefManager.isMonitoringEnabled = isChecked
            if (isChecked) startMonitoringService() else stopMonitoringService()
            updateUI()
        }

        // A click has already toggled the switch; updateUI in onResume resets it to the real
        // permission state after the user returns from settings.
        binding.switchUsageAccess.setOnClickListener {
            if (!hasMandatoryPermissions()) {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            } else {
                Toast.makeText(this, "Acesso de Uso já autorizado.", Toast.LENGTH_SHORT).show()
                binding.switchUsageAccess.isChecked = true
            }
        }

        binding.switchOptNotif.setOnClickListener {
            // isChecked is read after the click's toggle, so true means the user is trying to turn
            // notifications on.
            if (binding.switchOptNotif.isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Aviso já está ativo no sistema.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Para desativar o aviso, acesse as configurações do sistema.", Toast.LENGTH_SHORT).show()
                // This is set back to on, but updateUI on the next line syncs it again with the
                // real notification state.
                binding.switchOptNotif.isChecked = true
            }
            updateUI()
        }

        binding.switchOptBattery.setOnClickListener {
            if (binding.switchOptBattery.isChecked) {
                // Opens the system prompt for this package; the switch is synced with the real
                // exemption on the next onResume through updateUI.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "Para restaurar as restrições, acesse as configurações de bateria.", Toast.LENGTH_SHORT).show()
                binding.switchOptBattery.isChecked = true
            }
        }
    }

    private fun checkFlow() {
        val email = prefManager.userEmail
        // With no stored email, login comes first and no license check is made.
        if (email == null) { openActivity(LoginActivity::class.java); return }
        val now = System.currentTimeMillis()
        // Within a day of the last validation the cached license status is used without a network
        // call.
        if (now - prefManager.lastValidationTimestamp > DateUtils.DAY_IN_MILLIS) revalidateLicense(email) else verifyLicenseAndPermissions()
    }

    private fun performAutomaticAnalysis(appOpenedAt: Long) {
        lastAnalysisTimestamp = appOpenedAt
        val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        // Example: an app opened at 1000000 ms queries events from 910000 to 1000000.
        val startTime = appOpenedAt - (90 * 1000) // Janela de 90s antes da abertura
        val usageEvents = usm.queryEvents(startTime, appOpenedAt)
        val realEventsList = mutableListOf<SystemEvent>()
        // One Event object is reused; getNextEvent overwrites its fields, so every iteration
        // copies the values into a new SystemEvent.
        val event = UsageEvents.Event()
        
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            // Events without a package name are dropped.
            event.packageName?.let { realEventsList.add(SystemEvent(it, event.className, event.timeStamp, event.eventType)) }
        }
        
        // Mescla com os eventos salvos, sem repetir os que a consulta acima já trouxe
        realEventsList.addAll(prefManager.getSystemEvents() - realEventsList.toSet())
        
        // Ordena todos os eventos cronologicamente 
        if (realEventsList.size > 1) {
            // sortBy is stable, so events with equal timestamps keep their merged order.
            realEventsList.sortBy { it.timestamp }
        }
        
        // Passa lista ordenada e o timestamp exato da abertura do app para a engine
        val result = HeuristicEngine(this).analyze(realEventsList, appOpenedAt)
        
        // Só resultados de alta confiança são salvos
        if (result.isHighConfidence) {
            prefManager.saveLastHighConfidenceResult(result)
        } else {
            // Descarta o resultado anterior se o app não está mais instalado
            val currentRef = prefManager.getLastHighConfidenceResult()
            // The stored result is cleared only when its package can no longer be found.
            if (currentRef != null && !isPackageInstalled(currentRef.packageName)) {
                prefManager.clearLastResult()
            }
        }
        updateUI()
    }

    private fun revalidateLicense(email: String) {
        val retrofit = Retrofit.Builder().baseUrl(SupabaseConfig.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build()
        // The anon key is sent both as a Bearer token and as a separate argument to checkLicense.
        retrofit.create(SupabaseApi::class.java).checkLicense("Bearer ${SupabaseConfig.ANON_KEY}", SupabaseConfig.ANON_KEY, LicenseRequest(email)).enqueue(object : Callback<LicenseResponse> {
            override fun onResponse(call: Call<LicenseResponse>, response: Response<LicenseResponse>) {
                // A 2xx with no body or no status saves "inactive"; a non-2xx leaves the cached
                // status and validation time as they were, so the next checkFlow tries again.
                if (response.isSuccessful) { prefManager.licenseStatus = response.body()?.status ?: "inactive"; prefManager.lastValidationTimestamp = System.currentTimeMillis() }
                verifyLicenseAndPermissions()
            }
            // On a network failure the decision falls back to the cached license status.
            override fun onFailure(call: Call<LicenseResponse>, t: Throwable) { verifyLicenseAndPermissions() }
        })
    }

    private fun verifyLicenseAndPermissions() {
        // Any status other than "active", including none, sends the user to login and finishes
        // this screen.
        if (prefManager.licenseStatus != "active") { openActivity(LoginActivity::class.java); return }
        if (prefManager.isMonitoringEnabled && hasMandatoryPermissions()) startMonitoringService()
        updateUI()
    }

    private fun hasMandatoryPermissions(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        // API 29 and up use unsafeCheckOpNoThrow; older versions use the deprecated checkOpNoThrow
        // with the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        else @Suppress("DEPRECATION") appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED return false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun startMonitoringService() {
        val serviceIntent = Intent(this, MonitoringService::class.java)
        // From API 26 a background-capable start requires startForegroundService, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent) else startService(serviceIntent)
    }

    private fun stopMonitoringService() { stopService(Intent(this, MonitoringService::class.java)) }

    private fun updateUI() {
        val isMonitoring = prefManager.isMonitoringEnabled
        
        // Sincroniza os switches de permissão e otimização (Uso/Notif/Bateria)
        binding.switchUsageAccess.isChecked = hasMandatoryPermissions()
        binding.switchOptNotif.isChecked = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        binding.switchOptBattery.isChecked = pm.isIgnoringBatteryOptimizations(packageName)

        // With monitoring off the button is disabled and any stored result is not shown.
        if (!isMonitoring) {
            // Monitoramento desligado
            binding.tvStatus.text = "Monitoramento Desligado"
            binding.tvStatus.setTextColor(resources.getColor(android.R.color.darker_gray))
            binding.tvStatusSubtitle.text = "Ative o monitoramento para encontrar o app suspeito."
            binding.btnSettings.text = "Ver histórico de apps"
            binding.btnSettings.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))
            binding.btnSettings.isEnabled = false
            return
        }

        // Monitoramento ligado: sempre habilita o botão
        binding.btnSettings.isEnabled = true
        binding.btnSettings.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0069CD"))

        val lastResult = prefManager.getLastHighConfidenceResult()
        // A stored result whose package is no longer installed is treated as absent.
        val isInstalled = lastResult?.let { isPackageInstalled(it.packageName) } ?: false

        if (lastResult != null && isInstalled) {
            when (lastResult.verdictType) {
                DetectionVerdict.PRINCIPAL_SUSPECT -> {
                    binding.tvStatus.text = "Principal suspeito"
                    binding.tvStatus.setTextColor(resources.getColor(R.color.red_border))
                    binding.tvStatusSubtitle.text = "Encontramos algo que pode estar gerando anúncios."
                }
                DetectionVerdict.POSSIBLE_RESPONSIBLE -> {
                    binding.tvStatus.text = "Vale a pena conferir um aplicativo"
                    binding.tvStatus.setTextColor(resources.getColor(R.color.brand_orange))
                    binding.tvStatusSubtitle.text = "Existem sinais suspeitos em um aplicativo recente."
                }
                else -> {
                    // Demais vereditos: estado seguro
                    showSafeStatus()
                    // The return skips the button text and listener below, which showSafeStatus
                    // has already set.
                    return
                }
            }
            binding.btnSettings.text = "Ver detalhes do suspeito"
            // setOnClickListener replaces the previous listener, so repeated updateUI calls do not
            // stack handlers.
            binding.btnSettings.setOnClickListener { openRecentApps() }
        } else {
            showSafeStatus()
        }
    }

    private fun showSafeStatus() {
        binding.tvStatus.text = "Procurando suspeito"
        binding.tvStatus.setTextColor(resources.getColor(R.color.brand_orange))
        binding.tvStatusSubtitle.text = "O Detechtell está monitorando seu aparelho."
        binding.btnSettings.text = "Ver histórico de apps"
        binding.btnSettings.setOnClickListener { openRecentApps() }
    }

    private fun openRecentApps() {
        // Stops the return from the history screen from starting an automatic analysis in
        // onResume.
        DetechtellApplication.skipNextForegroundAnalysis = true
        startActivity(Intent(this, RecentAppsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Any exception, not just a missing package, is reported as not installed.
     */
    private fun isPackageInstalled(pkg: String): Boolean = try { packageManager.getPackageInfo(pkg, 0); true } catch (e: Exception) { false }
    private fun openActivity(cls: Class<*>) { 
        // LoginActivity is excluded because this screen finishes, and a later MainActivity should
        // analyze normally.
        if (cls != LoginActivity::class.java) DetechtellApplication.skipNextForegroundAnalysis = true
        startActivity(Intent(this, cls)); 
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        // finish removes this screen from the back stack, so Back from the opened screen does not
        // return here.
        finish() 
    }
}
