package com.example.screenrecorder.model

import java.io.File

/** An image in the Screenshots folder. */
data class RecordedScreenshot(val file: File)
