/*
 * Wraps content in a Material 3 theme with a dark or a light color scheme; both use the same red
 * primary color.
 */
package com.example.screenrecorder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary color shared by both schemes.
 */
private val RecordRed = Color(0xFFE53935)

/** The app's Material 3 theme in its dark or light colours. */
@Composable
fun ZScreenRecorderTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The caller decides dark or light; this function does not read the system setting itself.
    val colors = if (darkTheme) {
        darkColorScheme(primary = RecordRed, background = Color(0xFF121212), surface = Color(0xFF1E1E1E))
    } else {
        lightColorScheme(primary = RecordRed, background = Color(0xFFFAFAFA), surface = Color.White)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
