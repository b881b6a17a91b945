package com.example.screenrecorder.engine

import android.content.Context
import android.view.WindowManager
import com.example.screenrecorder.model.RecordingConfig

/** Display facts that the encoder settings are derived from. */
object UniversalCodecHelper {
    /** The display's full size as (width, height), the longer side vertical for portrait. */
    fun getDeviceResolution(context: Context, orientation: String): Pair<Int, Int> {
        val bounds = context.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
        val short = minOf(bounds.width(), bounds.height())
        val long = maxOf(bounds.width(), bounds.height())
        return if (orientation == RecordingConfig.ORIENTATION_LANDSCAPE) Pair(long, short) else Pair(short, long)
    }
}
