package com.example.screenrecorder.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/** Cuts a time range out of an .mp4 without re-encoding. */
object VideoTrimmer {
    /**
     * Writes every track of [source] from the key frame at or before [startMs] up to [endMs] into
     * [output]; false, writing nothing, when the end is not after the start.
     */
    fun trim(source: File, output: File, startMs: Long, endMs: Long): Boolean {
        if (endMs <= startMs || startMs < 0) return false
        val extractor = MediaExtractor()
        extractor.setDataSource(source.absolutePath)
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val tracks = (0 until extractor.trackCount).associateWith { muxer.addTrack(extractor.getTrackFormat(it)) }
        tracks.keys.forEach { extractor.selectTrack(it) }
        extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        muxer.start()
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        var firstUs = -1L
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0 || extractor.sampleTime > endMs * 1000) break
            if (firstUs < 0) firstUs = extractor.sampleTime
            info.set(0, size, extractor.sampleTime - firstUs, extractor.sampleFlags)
            muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
            extractor.advance()
        }
        muxer.stop()
        muxer.release()
        extractor.release()
        return true
    }
}
