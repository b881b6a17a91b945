package com.example.screenrecorder.update

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** What AppUpdateDialog shows; [available] is false while there is nothing to offer. */
data class UpdateState(
    val available: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String = "",
    val downloadUrl: String = ""
)

/** Reads the update document and decides whether the update dialog shows. */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    private const val PREFS_NAME = "update_prefs"
    private const val KEY_DISMISSED = "dismissed_version"
    /** The update document's address; the system property "zrec.update.url" replaces it. */
    private const val DEFAULT_UPDATE_URL = "https://updates.example.com/zcapture/update.json"

    private val _updateState = MutableStateFlow(UpdateState())
    val updateState: StateFlow<UpdateState> = _updateState

    /**
     * Downloads the document off the main thread; offers the update when its versionCode is above
     * [currentVersionCode] and was not dismissed. A failure leaves no dialog.
     */
    suspend fun checkForUpdates(context: Context, currentVersionCode: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val state = withContext(Dispatchers.IO) {
            try {
                val connection = URL(System.getProperty("zrec.update.url", DEFAULT_UPDATE_URL)).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                connection.disconnect()
                UpdateState(
                    available = true,
                    versionCode = json.getInt("versionCode"),
                    versionName = json.optString("versionName"),
                    notes = json.optString("notes"),
                    downloadUrl = json.optString("downloadUrl")
                )
            } catch (e: Exception) {
                Log.w(TAG, "update check failed: ${e.message}")
                null
            }
        }
        _updateState.value = if (state != null && state.versionCode > currentVersionCode &&
            prefs.getInt(KEY_DISMISSED, -1) != state.versionCode) state else UpdateState()
    }

    /** Hides the dialog and remembers the offered version so that it is not offered again. */
    fun dismissDialog(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_DISMISSED, _updateState.value.versionCode).apply()
        _updateState.value = UpdateState()
    }
}
