package com.example.screenrecorder.model

/** Where the recording's sound comes from. */
enum class AudioSource {
    NONE,
    MIC,
    /** The sound that other apps play, captured through the media projection. */
    INTERNAL
}
