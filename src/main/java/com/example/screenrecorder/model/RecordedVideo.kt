package com.example.screenrecorder.model

import java.io.File

/** An .mp4 in the Recordings folder. */
data class RecordedVideo(val file: File)
