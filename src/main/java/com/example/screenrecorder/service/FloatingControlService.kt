package com.example.screenrecorder.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.TransparentCaptureActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A draggable overlay capsule with the recording controls that follow ScreenRecordService's state. */
class FloatingControlService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var capsule: LinearLayout? = null
    private lateinit var params: WindowManager.LayoutParams

    companion object {
        @Volatile private var running = false

        /** Starts the capsule, or refreshes it when it is already showing. */
        fun start(context: Context) {
            context.startService(Intent(context, FloatingControlService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingControlService::class.java))
        }

        fun isRunning() = running
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (capsule == null) show()
        refresh(ScreenRecordService.recordingState.value)
        return START_NOT_STICKY
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun show() {
        running = true
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.argb(200, 33, 33, 33))
        }
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = 0; y = 200 }
        var downX = 0f
        var downY = 0f
        layout.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX - params.x; downY = e.rawY - params.y }
                MotionEvent.ACTION_MOVE -> {
                    params.x = (e.rawX - downX).toInt()
                    params.y = (e.rawY - downY).toInt()
                    getSystemService(WindowManager::class.java)!!.updateViewLayout(layout, params)
                }
            }
            false
        }
        getSystemService(WindowManager::class.java)!!.addView(layout, params)
        capsule = layout
        scope.launch { ScreenRecordService.recordingState.collect { refresh(it) } }
    }

    /** Rebuilds the buttons for [state]: Record when idle, Stop and Screenshot (and Save replay) otherwise. */
    private fun refresh(state: RecordingState) {
        val layout = capsule ?: return
        layout.removeAllViews()
        fun button(label: String, onClick: () -> Unit) = layout.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
        if (state == RecordingState.IDLE) {
            button("อัด") {
                startActivity(Intent(this, TransparentCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } else {
            button("หยุด") { send(ScreenRecordService.ACTION_STOP) }
            button("จับภาพ") { send(ScreenRecordService.ACTION_SCREENSHOT) }
            if (state == RecordingState.REPLAY_BUFFERING) button("บันทึก Replay") { send(ScreenRecordService.ACTION_SAVE_REPLAY) }
        }
        button("ปิด") { stopSelf() }
    }

    private fun send(action: String) {
        startService(Intent(this, ScreenRecordService::class.java).setAction(action))
    }

    override fun onDestroy() {
        running = false
        scope.cancel()
        capsule?.let { getSystemService(WindowManager::class.java)!!.removeView(it) }
        capsule = null
        super.onDestroy()
    }
}
