package com.example.screenrecorder.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.ui.TransparentCaptureActivity
import com.example.screenrecorder.util.AppPreferences

class ReplaySessionGuardService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        val removedComponent = rootIntent?.component?.className
        if (removedComponent == TransparentCaptureActivity::class.java.name) {
            return
        }

        Log.i(TAG, "Task removed from Recents -> resetting Instant Replay lock immediately")
        MonetagSessionManager.resetReplayLock()
        ScreenRecordService.activeConfig = ScreenRecordService.activeConfig.copy(
            isReplayBufferEnabled = false
        )
        AppPreferences.clearReplayBufferEnabled(applicationContext)
        stopSelf()
    }

    companion object {
        private const val TAG = "ReplaySessionGuard"

        fun start(context: Context) {
            try {
                context.startService(
                    Intent(context.applicationContext, ReplaySessionGuardService::class.java)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Unable to start ReplaySessionGuardService: ${e.message}")
            }
        }

        fun stop(context: Context) {
            try {
                context.stopService(
                    Intent(context.applicationContext, ReplaySessionGuardService::class.java)
                )
            } catch (_: Exception) { }
        }
    }
}
