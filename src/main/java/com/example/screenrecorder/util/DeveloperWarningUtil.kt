/*
 * Shows a one-time warning dialog when Android's developer options are turned on, with a button
 * that opens the developer settings screen. It remembers the versionCode it last warned for in its
 * own preferences file, so the warning comes back after an app version change.
 */
package com.example.screenrecorder.util

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Warns that Android's developer options may disturb recording. */
object DeveloperWarningUtil {
    /**
     * Kept apart from the recording settings file.
     */
    private const val PREFS_NAME = "developer_warning"
    /**
     * Holds the versionCode of the last warning; -1 when never warned.
     */
    private const val KEY_WARNED_VERSION = "warned_version"

    /** Shows the warning once per [versionCode] while developer options are on. */
    fun checkDeveloperAlert(context: Context, versionCode: Int) {
        // Reads the global developer-options switch; 0, or the setting missing, counts as off.
        val enabled = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Skips when developer options are off or when this version was already warned.
        if (!enabled || prefs.getInt(KEY_WARNED_VERSION, -1) == versionCode) return
        // Saved before the dialog is shown, so the warning counts as given however the dialog is
        // closed.
        prefs.edit().putInt(KEY_WARNED_VERSION, versionCode).apply()
        // The builder needs a context that can host a window, such as an activity.
        AlertDialog.Builder(context)
            .setTitle("ตัวเลือกสำหรับนักพัฒนาเปิดอยู่")
            .setMessage("การตั้งค่าบางอย่างในตัวเลือกสำหรับนักพัฒนาอาจทำให้การบันทึกหน้าจอกระตุกหรือหยุดทำงาน")
            .setPositiveButton("เปิดการตั้งค่า") { _, _ ->
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            }
            .setNegativeButton("ปิด", null)
            .show()
    }
}
