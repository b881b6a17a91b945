package com.example.screenrecorder.engine

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import com.example.screenrecorder.model.RecordingConfig

/** Fits the recording size to what the device's H.264 encoder can encode. */
object CodecValidator {
    /**
     * The config with the requested size (the display's when useDeviceResolution is set) scaled
     * down, keeping its aspect, until the AVC encoder supports it; both sides even.
     */
    fun resolveAndValidateConfig(context: Context, config: RecordingConfig): RecordingConfig {
        val (w, h) = if (config.useDeviceResolution) {
            UniversalCodecHelper.getDeviceResolution(context, config.orientation)
        } else {
            Pair(config.width, config.height)
        }
        val caps = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { it.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in it.supportedTypes }
            ?.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)?.videoCapabilities
        var width = w and 1.inv()
        var height = h and 1.inv()
        if (caps != null) {
            var scale = 1.0
            while (!caps.isSizeSupported(width, height) && width > 16 && height > 16) {
                scale *= 0.95
                width = (w * scale).toInt() and 15.inv()
                height = (h * scale).toInt() and 15.inv()
            }
        }
        return if (width == config.width && height == config.height) config else config.copy(width = width, height = height)
    }
}
