// Stand-in for Firebase Remote Config (no registry serves it): fetched values come from the
// .properties file named by the system property eros.remoteconfig.file, activated over the defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        defaults = values.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        // The minimum fetch interval is stored but not applied, so every fetchAndActivate call
        // reads the file again, unlike Firebase, which throttles fetches.
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val file = System.getProperty("eros.remoteconfig.file")?.let { File(it) }
        if (file == null || !file.isFile) return Tasks.forResult(false)
        return try {
            val props = Properties()
            file.inputStream().use { props.load(it) }
            active = props.stringPropertyNames().associateWith { props.getProperty(it) }
            Tasks.forResult(true)
        } catch (e: IOException) {
            Tasks.forException(e)
        }
    }

    private fun value(key: String): String? = active[key] ?: defaults[key]

    fun getBoolean(key: String): Boolean =
        (value(key) ?: "").lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: 0L

    fun getString(key: String): String = value(key) ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
