package com.example.screenrecorder.service

import android.app.Service.STOP_FOREGROUND_REMOVE
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.screenrecorder.R
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.engine.ScreenRecordEngine
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.util.StorageLocationHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Startup sequence for screen recording: optional countdown, display settling,
 * the Instant Replay gate, media projection setup and engine start.
 */
internal class RecordingStartupFlow(
    private val service: ScreenRecordService,
    private val resultCode: Int,
    private val resultData: Intent,
    private val safeStartConfig: RecordingConfig,
    private val isReplayMode: Boolean
) {

    suspend fun execute(coroutineScope: CoroutineScope) {
        try {
            if (safeStartConfig.countdownSec > 0 && !isReplayMode) {
                ScreenRecordService._recordingState.value = RecordingState.COUNTDOWN
                CountdownOverlayService.start(service, safeStartConfig.countdownSec)
                for (i in safeStartConfig.countdownSec downTo 1) {
                    if (!coroutineScope.isActive) break
                    service.updateNotification(
                        service.getString(R.string.status_countdown) + " ($i)",
                        false,
                        false
                    )
                    delay(1000)
                }
            }

            if (!coroutineScope.isActive) return

            delay(150)

            if (!coroutineScope.isActive) return

            service.waitForDisplaySettled()

            if (!coroutineScope.isActive) return

            val resolvedCaptureConfig = MonetagSessionManager.enforceReplayGate(safeStartConfig)

            if (isReplayMode && !resolvedCaptureConfig.isReplayBufferEnabled) {
                Log.w(service.TAG, "Instant Replay locked during startup; aborting recording startup")
                service.startedInReplayMode = false
                ScreenRecordService._recordingState.value = RecordingState.IDLE
                CountdownOverlayService.stop(service)
                service.releaseSafeWakeLock()
                service.unregisterHardwareTriggers()
                if (FloatingControlService.isRunning()) {
                    FloatingControlService.start(service)
                }
                service.stopForeground(STOP_FOREGROUND_REMOVE)
                service.stopSelf()
                return
            }

            val config = CodecValidator.resolveAndValidateConfig(service, resolvedCaptureConfig)
            ScreenRecordService.activeConfig = config
            val statusLabel = if (isReplayMode) {
                "${service.getString(R.string.status_replay_buffering)} ${config.width}x${config.height}"
            } else {
                "${service.getString(R.string.status_recording)} ${config.width}x${config.height}"
            }
            service.updateNotification(statusLabel, false, isReplayMode)

            val manager = service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            service.mediaProjection = manager.getMediaProjection(
                resultCode, resultData)
            service.mediaProjection?.registerCallback(RecordingProjectionCallback(service), Handler(Looper.getMainLooper()))

            val timestamp = try {
                SimpleDateFormat(config.fileNamePattern, Locale.getDefault()).format(Date())
            } catch (_: Exception) {
                SimpleDateFormat("'ZRec_'yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            }
            val fileName = "$timestamp${if (timestamp.endsWith(".mp4", ignoreCase = true)) "" else ".mp4"}"
            val dir = File(service.getExternalFilesDir(null), "Recordings").apply { mkdirs() }
            val outputFile = File(dir, fileName)

            service.recordEngine = ScreenRecordEngine(
                service.applicationContext,
                config,
                service.mediaProjection!!,
                outputFile,
                {
                    val actualW = service.recordEngine?.getRecordedWidth() ?: config.width
                    val actualH = service.recordEngine?.getRecordedHeight() ?: config.height
                    if (config.isReplayBufferEnabled) {
                        ScreenRecordService._recordingState.value = RecordingState.REPLAY_BUFFERING
                        service.updateNotification("${service.getString(R.string.status_replay_buffering)} ${actualW}x$actualH", false, true)
                    } else {
                        ScreenRecordService._recordingState.value = RecordingState.RECORDING
                        service.startDurationTimer()
                    }
                },
                { finishedFile ->
                    ScreenRecordService._recordingState.value = RecordingState.IDLE
                    service.recordEngine = null
                    service.startedInReplayMode = false
                    service.releaseMediaProjection()
                    service.stopDurationTimer()
                    if (!config.isReplayBufferEnabled && finishedFile.exists()) {
                        StorageLocationHelper.exportRecording(
                            service.applicationContext, finishedFile, config.customStorageTreeUri, false
                        )
                        ScreenRecordService._newVideoSavedEvent.value = finishedFile.absolutePath
                        service.showVideoSavedNotification(finishedFile)
                    }
                    service.unregisterHardwareTriggers()
                    service.stopForeground(STOP_FOREGROUND_REMOVE)
                    FloatingControlService.stop(service)
                    service.stopSelf()
                },
                { e ->
                    ScreenRecordService._recordingState.value = RecordingState.IDLE
                    service.recordEngine = null
                    service.startedInReplayMode = false
                    service.releaseMediaProjection()
                    service.stopDurationTimer()
                    Log.e(service.TAG, "${e.message}")
                    service.unregisterHardwareTriggers()
                    service.stopForeground(STOP_FOREGROUND_REMOVE)
                    FloatingControlService.stop(service)
                    service.stopSelf()
                }
            )
            service.recordEngine?.start()

            service.registerHardwareTriggers(config)
        } catch (e: CancellationException) {
            Log.d(service.TAG, "${e.message}")
        }
    }
}
