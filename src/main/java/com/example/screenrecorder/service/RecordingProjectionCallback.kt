package com.example.screenrecorder.service

import android.media.projection.MediaProjection

/** Ends the recording like STOP when the system or the user ends the projection. */
class RecordingProjectionCallback(private val service: ScreenRecordService) : MediaProjection.Callback() {
    override fun onStop() {
        service.recordEngine?.stop()
    }
}
