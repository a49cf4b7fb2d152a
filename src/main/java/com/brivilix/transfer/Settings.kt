/*
 * Keeps app settings in the private "settings" SharedPreferences. init must run before any other
 * member, because prefs and fingerprint are lateinit. Language is also held in Compose state, so
 * screens that read it recompose when it changes; the other values are read from prefs on each
 * access.
 */
package com.brivilix.transfer

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

/** App settings kept in SharedPreferences; `init` loads them once the app starts. */
internal object Settings {
    private lateinit var prefs: SharedPreferences
    /**
     * Starts as the detected language until init finds a saved one.
     */
    private val languageState = mutableStateOf(AppLanguage.detect())

    /** Who this device is to its peers; made once and kept. */
    lateinit var fingerprint: String
        private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The saved name goes through valueOf, which throws for a name with no AppLanguage entry.
        prefs.getString("language", null)?.let { languageState.value = AppLanguage.valueOf(it) }
        // The first launch stores a random UUID, and later launches reuse it.
        fingerprint = prefs.getString("fingerprint", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("fingerprint", it).apply() }
    }

    var language: AppLanguage
        get() = languageState.value
        set(value) {
            languageState.value = value
            prefs.edit().putString("language", value.name).apply()
        }

    /**
     * The alias is the device model until one is set.
     */
    fun getAlias(): String = prefs.getString("alias", null) ?: Build.MODEL

    fun setAlias(alias: String) = prefs.edit().putString("alias", alias).apply()

    var saveTreeUri: String?
        get() = prefs.getString("saveTreeUri", null)
        set(value) = prefs.edit().putString("saveTreeUri", value).apply()

    /** Where discovery announces; a unicast address such as 127.0.0.1 keeps it on this machine. */
    val multicastGroup: String get() = prefs.getString("multicastGroup", null) ?: "224.0.0.167"

    /**
     * announce stays null for HTTP replies; only Discovery's datagrams pass true.
     */
    fun deviceInfo(announce: Boolean? = null) =
        DeviceInfo(getAlias(), deviceModel = Build.MODEL, fingerprint = fingerprint, announce = announce)
}
