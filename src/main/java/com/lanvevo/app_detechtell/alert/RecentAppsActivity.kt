/*
 * Shows the recently used app most likely behind an alert, and lets the user uninstall it, dismiss
 * it, or open any recent app's settings. onCreate loads the stored system events into
 * currentEvents. setupUI then shows one of two results: the saved high-confidence result if that
 * app is still installed, or else a fresh HeuristicEngine ranking. It follows this with up to five
 * recent apps. Uninstalling hands off to the system app-details screen and records the package in
 * pendingUninstallPackage, which onResume checks on return to either clear the saved result or
 * show the safe-mode banner.
 */
package com.lanvevo.app_detechtell.alert

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvevo.app_detechtell.DetechtellApplication
import com.lanvevo.app_detechtell.R
import com.lanvevo.app_detechtell.databinding.ActivityRecentAppsBinding
import com.lanvevo.app_detechtell.login.AnalysisResult
import com.lanvevo.app_detechtell.login.PreferenceManager
import com.lanvevo.app_detechtell.login.SystemEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentAppsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRecentAppsBinding
    private lateinit var prefManager: PreferenceManager
    /**
     * Snapshot of stored events, reloaded only in onCreate and by the refresh button; the ranking,
     * the recent list and the open count in addToExclusion all read this same snapshot.
     */
    private var currentEvents: List<SystemEvent> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecentAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefManager = PreferenceManager(this)
        currentEvents = prefManager.getSystemEvents()

        setupUI()

        binding.btnRefresh.setOnClickListener {
            currentEvents = prefManager.getSystemEvents()
            setupUI()
            Toast.makeText(this, "Lista atualizada.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun finish() {
        super.finish()
        // Animação de voltar
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun setupUI() {
        // Hidden on every rebuild; only onResume shows it again, after an uninstall attempt that
        // left the package installed.
        binding.cvSafeModeWarning.visibility = View.GONE

        // 1. Prioridade Máxima: O App Detectado (Suspeito), se ainda estiver instalado
        val lastHighConfidenceResult = prefManager.getLastHighConfidenceResult()
        // A saved result whose package is gone is ignored here, so the engine is rerun instead of
        // showing a stale card.
        if (lastHighConfidenceResult != null && isPackageInstalled(lastHighConfidenceResult.packageName)) {
            showSuspect(lastHighConfidenceResult)
        } else {
            binding.cvSuspect.visibility = View.GONE
            // 2. Se não há app detectado, executamos o motor em tempo real (Fallback Ranking)
            recalculateRanking()
        }

        // 3. Lista de Apps Recentes (top 5)
        setupRecentAppsList()

        updateEmptyState()
    }

    private fun updateEmptyState() {
        // llContent ends up visible in both branches; only the comfort message depends on whether
        // the suspect card is showing.
        if (binding.cvSuspect.visibility == View.VISIBLE) {
            // Esconde a mensagem de conforto, pois agora mostramos um cartão detectado!
            binding.tvEmptyMessage.visibility = View.GONE
            binding.llContent.visibility = View.VISIBLE
        } else {
            // Cartão oculto: mostramos a mensagem de conforto
            binding.tvEmptyMessage.visibility = View.VISIBLE
            binding.llContent.visibility = View.VISIBLE
        }
    }

    private fun showSuspect(result: AnalysisResult) {
        binding.cvSuspect.visibility = View.VISIBLE
        
        binding.tvVerdictTitle.text = result.verdict
        binding.tvSuspectName.text = result.appName
        binding.tvSuspectPkg.text = result.packageName
        // Each reason becomes a bulleted line, e.g. reasons ["a", "b"] display as "• a" and "• b"
        // on two lines.
        binding.tvSuspectReasons.text = result.reasons.joinToString("\n") { "• $it" }
        
        try {
            // Usa o ícone oficial do sistema
            val icon = packageManager.getApplicationIcon(result.packageName)
            binding.ivSuspectIcon.setImageDrawable(icon)
        } catch (e: Exception) {
            // Used when the package lookup or icon load throws, for example if the app was removed
            // after the result was saved.
            binding.ivSuspectIcon.setImageResource(R.mipmap.ic_launcher)
        }

        binding.btnUninstall.setOnClickListener {
            startUninstallFlow(result.packageName)
        }
        
        binding.btnNotThis.setOnClickListener {
            // The ranking is recomputed on the same currentEvents snapshot, but the recent-apps
            // list is not rebuilt here, so it keeps its rows until the next setupUI.
            addToExclusion(result.packageName)
            recalculateRanking()
        }
    }

    private fun startUninstallFlow(packageName: String) {
        // Recorded before leaving the screen so onResume can tell, on return, whether this package
        // was actually removed.
        pendingUninstallPackage = packageName

        // 1. Sinaliza para o sistema de monitoramento que deve IGNORAR a próxima análise em primeiro plano
        DetechtellApplication.skipNextForegroundAnalysis = true

        // 2. Abre a página oficial do aplicativo no Android
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.parse("package:$packageName")
            // Needed when starting the settings screen as a separate task; this call uses the same
            // intent shape as openAppSettings otherwise.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    private fun recalculateRanking() {
        val engine = HeuristicEngine(this)
        // Scores are measured against the last stored event's timestamp, or against the current
        // time when there are no events.
        val referenceTime = currentEvents.lastOrNull()?.timestamp ?: System.currentTimeMillis()
        
        // The card appears only when the engine names a package that is still installed and scores
        // at least 8, so a score of 7 hides it. Only high-confidence results are saved, so lower
        // ones are recomputed on every setupUI.
        val result = engine.analyze(currentEvents, referenceTime)
        
        // Exibe o "Culpado Principal" se atender ao critério mínimo de alerta
        if (result.packageName.isNotEmpty() && isPackageInstalled(result.packageName) && result.score >= 8) {
            showSuspect(result)
            
            // Só persistimos resultados de Alta Confiança
            if (result.isHighConfidence) {
                prefManager.saveLastHighConfidenceResult(result)
            }
        } else {
            binding.cvSuspect.visibility = View.GONE
        }
        
        updateEmptyState()
    }

    private fun setupRecentAppsList() {
        val browserPkgs = getBrowserPackages()

        // Drops this app itself, system apps that cannot open http links, and user exclusions. It
        // then reverses the list so the newest entries come first, keeps the first occurrence of
        // each package, and takes five. For example, events A, B, A, C become C, A, B.
        val availableApps = currentEvents.filter { event ->
            event.packageName != this.packageName &&
            (!isSystemApp(event.packageName) || browserPkgs.contains(event.packageName)) &&
            !isUserExcluded(event.packageName)
        }.reversed().distinctBy { it.packageName }.take(5)
        
        val adapter = RecentAppsAdapter(availableApps) { pkg ->
            openAppSettings(pkg)
        }
        
        binding.rvRecentApps.layoutManager = LinearLayoutManager(this)
        binding.rvRecentApps.adapter = adapter
    }

    /**
     * Null means no uninstall is awaiting confirmation; startUninstallFlow sets it and onResume
     * consumes it.
     */
    private var pendingUninstallPackage: String? = null

    override fun onResume() {
        super.onResume()

        // Verifica o fluxo de desinstalação normal
        pendingUninstallPackage?.let { pkg ->
            if (!isPackageInstalled(pkg)) {
                // App desinstalado com sucesso!
                prefManager.clearLastResult()
                // Reached only when the package from startUninstallFlow no longer resolves;
                // setupUI then rebuilds without the cleared result.
                Toast.makeText(this, "Aplicativo removido.", Toast.LENGTH_SHORT).show()
                setupUI()
            } else {
                // App ainda instalado: mostramos o banner de emergência!
                showSafeModeBanner(pkg)
            }
            // Reset so a later resume, for example after leaving and returning, does not check the
            // same package again.
            pendingUninstallPackage = null
        }

        // Limpeza global para apps já removidos pelo usuário
        prefManager.getLastHighConfidenceResult()?.let { lastResult ->
            if (!isPackageInstalled(lastResult.packageName)) {
                // Covers removals made outside the uninstall flow, such as from the launcher, so a
                // card for a missing app is not left on screen.
                prefManager.clearLastResult()
                setupUI()
            }
        }
    }

    private fun showSafeModeBanner(packageName: String) {
        binding.cvSafeModeWarning.visibility = View.VISIBLE

        // Retrying hides the banner and rearms pendingUninstallPackage through startUninstallFlow,
        // so the next resume checks again.
        binding.btnRetryUninstall.setOnClickListener {
            binding.cvSafeModeWarning.visibility = View.GONE
            startUninstallFlow(packageName)
        }

        binding.btnViewSafeModeGuide.setOnClickListener {
            try {
                // Opens the system downloads viewer; if no activity can handle it, startActivity
                // throws and the toast tells the user where to look.
                val intent = Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Por favor, abra a pasta 'Downloads' no seu celular para ver o guia.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun addToExclusion(packageName: String) {
        try {
            // Throws for an uninstalled package, and the empty catch then skips the exclusion
            // entirely, so nothing is saved.
            val pkgInfo = packageManager.getPackageInfo(packageName, 0)
            // Contamos quantas vezes esse app foi aberto
            val openCount = currentEvents.count { it.packageName == packageName && it.type == getResumedEventType() }
            
            // The count covers only resume events for this package in the current snapshot, not
            // all history.
            prefManager.addToExclusionList(packageName, pkgInfo.firstInstallTime, openCount)
            
            val last = prefManager.getLastHighConfidenceResult()
            if (last?.packageName == packageName) {
                prefManager.clearLastResult()
            }
        } catch (e: Exception) {}
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // The result is discarded; reaching the next line means the package resolved, and any
            // exception counts as not installed.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun isSystemApp(packageName: String): Boolean {
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } catch (e: Exception) {
            // An unresolvable package counts as a system app, so setupRecentAppsList drops it
            // unless it is also a browser.
            true
        }
    }

    private fun isUserExcluded(packageName: String): Boolean {
        val exclusion = prefManager.getExclusionList().firstOrNull { it.packageName == packageName } ?: return false
        return try {
            val pkgInfo = packageManager.getPackageInfo(packageName, 0)
            // The exclusion holds only while the installed copy is not newer than the recorded
            // one; a reinstall gets a later firstInstallTime and the app is listed again.
            pkgInfo.firstInstallTime <= exclusion.firstInstallTime
        } catch (e: Exception) {
            false
        }
    }

    private fun getBrowserPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"))
        // MATCH_ALL lists every activity that can handle http, not only the default one.
        val resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        // Browsers with several http-capable activities appear once, because the set collapses
        // duplicate package names.
        return resolveInfoList.map { it.activityInfo.packageName }.toSet()
    }

    private fun openAppSettings(packageName: String) {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    /**
     * Used by addToExclusion to count how many times a package was brought to the foreground.
     */
    private fun getResumedEventType(): Int = android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED

    inner class RecentAppsAdapter(
        private val items: List<SystemEvent>,
        private val onItemClick: (String) -> Unit
    ) : RecyclerView.Adapter<RecentAppsAdapter.ViewHolder>() {

        private val pm = packageManager
        /**
         * Formats only the time of day, e.g. 14:05:09, so events from different days show no date.
         */
        private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivIcon: ImageView = view.findViewById(R.id.ivAppIcon)
            val tvName: TextView = view.findViewById(R.id.tvAppName)
            val tvPkg: TextView = view.findViewById(R.id.tvPackageName)
            val tvTime: TextView = view.findViewById(R.id.tvTimestamp)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recent_app, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val event = items[position]
            try {
                // If the package no longer resolves, the row falls back to its package name and
                // the launcher icon.
                val appInfo = pm.getApplicationInfo(event.packageName, 0)
                holder.tvName.text = pm.getApplicationLabel(appInfo)
                holder.ivIcon.setImageDrawable(pm.getApplicationIcon(appInfo))
            } catch (e: Exception) {
                holder.tvName.text = event.packageName
                holder.ivIcon.setImageResource(R.mipmap.ic_launcher)
            }
            holder.tvPkg.text = event.packageName
            holder.tvTime.text = "Último acesso: ${fmt.format(Date(event.timestamp))}"
            // Passes only the package name; the activity's openAppSettings opens that app's system
            // details screen.
            holder.itemView.setOnClickListener { onItemClick(event.packageName) }
        }

        override fun getItemCount(): Int = items.size
    }
}
