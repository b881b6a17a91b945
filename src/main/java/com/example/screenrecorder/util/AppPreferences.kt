/*
 * Stores the recording settings in a private SharedPreferences file, one key per config field.
 * loadConfig rebuilds a RecordingConfig from these keys and uses a fresh RecordingConfig()'s
 * values where a key is missing or unreadable. saveConfig writes every field back in one batched
 * edit, and clearReplayBufferEnabled resets only the replay flag.
 */
package com.example.screenrecorder.util

import android.content.Context
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.ThemeMode

/** Keeps the RecordingConfig in SharedPreferences, one key a field. */
object AppPreferences {
    /**
     * Changing the file name or any key string loses earlier saved values, which then fall back to
     * the defaults.
     */
    private const val PREFS_NAME = "recording_prefs"
    /**
     * A named constant because it is written both by saveConfig and by clearReplayBufferEnabled.
     */
    private const val KEY_REPLAY = "replay_enabled"

    /**
     * Opens the same private file on every call.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The saved config; a missing or unknown value takes the default of RecordingConfig. */
    fun loadConfig(context: Context): RecordingConfig {
        // Saved values are read one key at a time from the preferences file.
        val p = prefs(context)
        // Defaults come from a fresh RecordingConfig, so a change to its defaults also changes
        // what a missing key loads as.
        val d = RecordingConfig()
        // Enums are matched by their saved name, so a renamed or removed constant loads as the
        // default; getString is followed by the elvis default because its return type is nullable,
        // and an absent storage_tree loads as null.
        return RecordingConfig(
            audioSource = AudioSource.entries.firstOrNull { it.name == p.getString("audio_source", null) } ?: d.audioSource,
            showFloatingControls = p.getBoolean("floating_controls", d.showFloatingControls),
            isReplayBufferEnabled = p.getBoolean(KEY_REPLAY, d.isReplayBufferEnabled),
            replayBufferSec = p.getInt("replay_sec", d.replayBufferSec),
            useDeviceResolution = p.getBoolean("device_resolution", d.useDeviceResolution),
            orientation = p.getString("orientation", d.orientation) ?: d.orientation,
            width = p.getInt("width", d.width),
            height = p.getInt("height", d.height),
            videoBitrate = p.getInt("bitrate", d.videoBitrate),
            frameRate = p.getInt("frame_rate", d.frameRate),
            themeMode = ThemeMode.entries.firstOrNull { it.name == p.getString("theme", null) } ?: d.themeMode,
            languageCode = p.getString("language", d.languageCode) ?: d.languageCode,
            countdownSec = p.getInt("countdown", d.countdownSec),
            fileNamePattern = p.getString("file_pattern", d.fileNamePattern) ?: d.fileNamePattern,
            customStorageTreeUri = p.getString("storage_tree", null)
        )
    }

    /**
     * Writes every field in one edit; apply commits asynchronously, and putString with a null tree
     * URI removes that key, so it loads back as null.
     */
    fun saveConfig(context: Context, config: RecordingConfig) {
        prefs(context).edit()
            .putString("audio_source", config.audioSource.name)
            .putBoolean("floating_controls", config.showFloatingControls)
            .putBoolean(KEY_REPLAY, config.isReplayBufferEnabled)
            .putInt("replay_sec", config.replayBufferSec)
            .putBoolean("device_resolution", config.useDeviceResolution)
            .putString("orientation", config.orientation)
            .putInt("width", config.width)
            .putInt("height", config.height)
            .putInt("bitrate", config.videoBitrate)
            .putInt("frame_rate", config.frameRate)
            .putString("theme", config.themeMode.name)
            .putString("language", config.languageCode)
            .putInt("countdown", config.countdownSec)
            .putString("file_pattern", config.fileNamePattern)
            .putString("storage_tree", config.customStorageTreeUri)
            .apply()
    }

    /** Turns the saved replay flag off and leaves the other settings. */
    fun clearReplayBufferEnabled(context: Context) {
        // Changes only the replay key, so the other saved settings stay as they are.
        prefs(context).edit().putBoolean(KEY_REPLAY, false).apply()
    }
}
