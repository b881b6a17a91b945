/*
 * Shows an alert dialog that offers the app update described by an UpdateState, with buttons to
 * open its download link or to put it off.
 */
package com.example.screenrecorder.update

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.screenrecorder.BuildConfig

/** Offers the update of [state]; draws nothing while no update is available. */
@Composable
fun AppUpdateDialog(state: UpdateState, currentVersionCode: Int, onDismiss: () -> Unit) {
    // Draws nothing unless the state is marked available and its versionCode is newer than the
    // running one, for example 12 against 11.
    if (!state.available || state.versionCode <= currentVersionCode) return
    val context = LocalContext.current
    // Tapping outside the dialog and pressing the later button both call onDismiss, so the caller
    // decides what a dismissal means.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("มีเวอร์ชันใหม่ ${BuildConfig.VERSION_NAME} → ${state.versionName}") },
        text = { Text(state.notes) },
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.downloadUrl)))
            }) { Text("อัปเดต") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("ภายหลัง") } }
    )
}
