/*
 * Provides a window-less activity that shows the system screen-capture consent when recording is
 * started from the floating capsule. It launches the consent once in onCreate and handles the
 * answer in the registered callback. If the user agrees, it starts ScreenRecordService as a
 * foreground service with the consent result and the checked config. It finishes after either
 * answer.
 */
package com.example.screenrecorder.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.service.ScreenRecordService

/** Invisible activity that asks the capture consent for the capsule's Record and starts the service. */
class TransparentCaptureActivity : ComponentActivity() {
    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Builds the config from the service's current activeConfig: first the replay gate is
            // applied, then codec validation, so a locked replay setting cannot reach the service.
            val config = CodecValidator.resolveAndValidateConfig(
                this, MonetagSessionManager.enforceReplayGate(ScreenRecordService.activeConfig)
            )
            // Started as a foreground service; the consent result code and data go along as extras
            // under these keys, together with the config.
            ContextCompat.startForegroundService(this, Intent(this, ScreenRecordService::class.java).apply {
                action = ScreenRecordService.ACTION_START
                putExtra("extra_result_code", result.resultCode)
                putExtra("extra_result_data", result.data)
                putExtra("extra_config", config)
            })
        } else {
            Toast.makeText(this, "ยกเลิกการอนุญาตบันทึกหน้าจอ", Toast.LENGTH_SHORT).show()
        }
        // Finishes on both branches so the invisible activity never stays over the screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launches only on first creation; after a recreation the pending result still arrives at
        // the callback, and launching again would show a second prompt.
        if (savedInstanceState == null) {
            consent.launch((getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
        }
    }
}
