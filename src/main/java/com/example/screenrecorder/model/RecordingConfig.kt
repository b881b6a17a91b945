package com.example.screenrecorder.model

import java.io.Serializable

/**
 * Every recording setting; travels to ScreenRecordService as the "extra_config" intent extra and
 * is kept by AppPreferences.
 */
data class RecordingConfig(
    val audioSource: AudioSource = AudioSource.MIC,
    val showFloatingControls: Boolean = false,
    val isReplayBufferEnabled: Boolean = false,
    /** Seconds that the Instant Replay buffer keeps. */
    val replayBufferSec: Int = 30,
    val useDeviceResolution: Boolean = true,
    /** [ORIENTATION_PORTRAIT] or [ORIENTATION_LANDSCAPE]. */
    val orientation: String = ORIENTATION_PORTRAIT,
    val width: Int = 1080,
    val height: Int = 1920,
    /** Video bitrate in bits per second. */
    val videoBitrate: Int = 8_000_000,
    val frameRate: Int = 30,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    /** A language tag such as "th" or "en"; "system" keeps the device language. */
    val languageCode: String = "system",
    val countdownSec: Int = 3,
    /** SimpleDateFormat pattern of the file name, without the extension. */
    val fileNamePattern: String = "'ZRec_'yyyyMMdd_HHmmss",
    /** A storage-access-framework tree uri that recordings are copied into, or null. */
    val customStorageTreeUri: String? = null
) : Serializable {
    companion object {
        const val ORIENTATION_PORTRAIT = "portrait"
        const val ORIENTATION_LANDSCAPE = "landscape"
    }
}
