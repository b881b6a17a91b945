package com.example.screenrecorder.model

/** The steps of ScreenRecordService that the UI and the capsule show. */
enum class RecordingState {
    IDLE,
    COUNTDOWN,
    RECORDING,
    REPLAY_BUFFERING
}
