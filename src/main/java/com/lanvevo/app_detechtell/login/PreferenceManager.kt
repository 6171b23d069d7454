/*
 * Persists this app's settings, license state, event history, package exclusions and one analysis
 * result in a single private SharedPreferences file. Simple values map to one key each with a
 * fixed default. Lists and the result are stored as Gson JSON strings and rebuilt on read. Every
 * write goes through apply(), so it returns before the disk write finishes, while later reads from
 * the same preferences already see the new value.
 */
package com.lanvevo.app_detechtell.login

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PreferenceManager(context: Context) {

    /**
     * Any instance built from any Context of this app opens the same file, so all of them see one
     * shared state.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("detechtell_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * These strings are the stored keys, so renaming one makes earlier saved data unreachable.
     */
    companion object {
        private const val KEY_MONITORING_ENABLED = "is_monitoring_enabled"
        private const val KEY_EMAIL = "user_email"
        private const val KEY_LICENSE_STATUS = "license_status"
        private const val KEY_LAST_VALIDATION = "last_validation_timestamp"
        private const val KEY_SYSTEM_EVENTS = "system_events_history"
        private const val KEY_LAST_PROCESSED_TIME = "last_processed_timestamp"
        private const val KEY_EXCLUSION_LIST = "user_exclusion_list"
        private const val KEY_LAST_RESULT = "last_high_confidence_result"
    }

    // Flag principal: ¿El usuario dejó prendido el interruptor?
    var isMonitoringEnabled: Boolean
        get() = prefs.getBoolean(KEY_MONITORING_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_MONITORING_ENABLED, value).apply()

    // Email del usuario logueado
    var userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    // Estado de la Licencia
    var licenseStatus: String?
        get() = prefs.getString(KEY_LICENSE_STATUS, "inactive")
        set(value) = prefs.edit().putString(KEY_LICENSE_STATUS, value).apply()

    // Marca de tiempo de la última validación de la licencia
    var lastValidationTimestamp: Long
        get() = prefs.getLong(KEY_LAST_VALIDATION, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_VALIDATION, value).apply()

    // --- GESTIÓN DEL HISTORIAL DE EVENTOS ---
    
    fun saveSystemEvents(events: List<SystemEvent>) {
        // The whole list becomes one string, so each save replaces the previous history entirely
        // and an empty list is stored as "[]".
        val json = gson.toJson(events)
        prefs.edit().putString(KEY_SYSTEM_EVENTS, json).apply()
    }

    fun getSystemEvents(): List<SystemEvent> {
        // A missing key gives an empty list rather than null.
        val json = prefs.getString(KEY_SYSTEM_EVENTS, null) ?: return emptyList()
        // The TypeToken keeps the generic element type, so Gson builds SystemEvent objects instead
        // of generic maps.
        val type = object : TypeToken<List<SystemEvent>>() {}.type
        return gson.fromJson(json, type)
    }

    var lastProcessedTimestamp: Long
        get() = prefs.getLong(KEY_LAST_PROCESSED_TIME, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PROCESSED_TIME, value).apply()

    // --- GESTIÓN DE EXCLUSIONES ---

    /**
     * Añade un paquete a la lista de exclusión junto con su firstInstallTime,
     * reemplazando cualquier entrada previa del mismo paquete.
     */
    fun addToExclusionList(packageName: String, firstInstallTime: Long, eventCount: Int) {
        // This is read-modify-write: the stored list is loaded, edited in memory and written back
        // whole.
        val currentList = getExclusionList().toMutableList()
        // Limpiamos cualquier exclusión previa del mismo paquete
        currentList.removeAll { it.packageName == packageName }
        
        // For example, if the list already holds "com.a", calling this again for "com.a" leaves
        // exactly one "com.a" entry, with the new values, at the end. The timestamp records when
        // the exclusion was made, separate from firstInstallTime.
        currentList.add(ExclusionItem(
            packageName = packageName,
            firstInstallTime = firstInstallTime,
            timestamp = System.currentTimeMillis(),
            eventCount = eventCount
        ))
        
        // This writes the same JSON array format that getExclusionList parses.
        val json = gson.toJson(currentList)
        prefs.edit().putString(KEY_EXCLUSION_LIST, json).apply()
    }

    fun getExclusionList(): List<ExclusionItem> {
        val json = prefs.getString(KEY_EXCLUSION_LIST, null) ?: return emptyList()
        val type = object : TypeToken<List<ExclusionItem>>() {}.type
        return gson.fromJson(json, type)
    }

    // --- GESTIÓN DEL ÚLTIMO RESULTADO ---

    /**
     * Guarda el último resultado de alta confianza.
     */
    fun saveLastHighConfidenceResult(result: AnalysisResult) {
        // Only one result is kept, and each save overwrites the previous one.
        val json = gson.toJson(result)
        prefs.edit().putString(KEY_LAST_RESULT, json).apply()
    }

    fun getLastHighConfidenceResult(): AnalysisResult? {
        // Returns null when nothing was ever saved or after clearLastResult.
        val json = prefs.getString(KEY_LAST_RESULT, null) ?: return null
        return gson.fromJson(json, AnalysisResult::class.java)
    }

    fun clearLastResult() {
        // With the key removed, getLastHighConfidenceResult returns null until the next save.
        prefs.edit().remove(KEY_LAST_RESULT).apply()
    }
}
