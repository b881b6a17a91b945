package com.example.screenrecorder.model

enum class ThemeMode { DARK, LIGHT, SYSTEM }
