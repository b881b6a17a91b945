/*
 * Draws the main screen as three tabs (recording controls with the file list, a trimmer, and
 * settings) and renders them from caller-supplied state, passing every user action back through
 * callbacks. The top-level composable keeps its own tab index, which stays in step with the
 * caller's currentTab. The trimmer holds the chosen file in local state, reads its length once,
 * and writes the cut clip next to the source file. The settings tab never edits the config in
 * place: every control sends a modified copy to onConfigUpdated, and the screen changes only when
 * the caller passes the new config back in.
 */
package com.example.screenrecorder.ui

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.screenrecorder.engine.VideoTrimmer
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.monetization.MonetagSessionManager
import java.io.File

/** The app's screen: record tab, trimmer tab and settings tab, starting on [currentTab]. */
@Composable
fun MainScreen(
    recordedVideos: List<RecordedVideo>,
    recordingState: RecordingState,
    recordingDuration: Long,
    activeConfig: RecordingConfig,
    currentTab: Int,
    pendingTrimVideoPath: String?,
    onClearTrimPath: () -> Unit,
    onConfigUpdated: (RecordingConfig) -> Unit,
    onTriggerRecord: (RecordingConfig) -> Unit,
    onStopRecording: () -> Unit,
    onSaveReplay: () -> Unit,
    onScreenshot: () -> Unit,
    onPlayVideo: (RecordedVideo) -> Unit,
    onShareVideo: (RecordedVideo) -> Unit,
    onDeleteVideo: (RecordedVideo) -> Unit,
    onShareApp: () -> Unit,
    onOpenFloatingCapsule: () -> Unit,
    onRefreshVideos: () -> Unit
) {
    // Local copy so that tapping a tab switches at once without asking the caller; it starts at
    // the caller's tab.
    var tab by remember { mutableIntStateOf(currentTab) }
    // Re-applies the caller's tab only when currentTab changes value, so sending the same index
    // again does not undo a tab the user picked by hand.
    LaunchedEffect(currentTab) { tab = currentTab }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            // The list position is the tab index that the when below switches on: 0 record, 1
            // trimmer, anything else settings.
            listOf("บันทึก", "ตัดต่อ", "ตั้งค่า").forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        when (tab) {
            // The record callback is wrapped so that it always starts with the activeConfig of
            // this composition.
            0 -> RecordTab(
                recordedVideos, recordingState, recordingDuration,
                { onTriggerRecord(activeConfig) }, onStopRecording, onSaveReplay, onScreenshot,
                onPlayVideo, onShareVideo, onDeleteVideo, onShareApp, onOpenFloatingCapsule, onRefreshVideos
            )
            // The pending path is passed down here and is cleared only inside the trimmer, so it
            // stays pending until tab 1 is shown.
            1 -> TrimmerTab(recordedVideos, pendingTrimVideoPath, onClearTrimPath, onRefreshVideos)
            else -> SettingsTab(activeConfig, onConfigUpdated)
        }
    }
}

@Composable
private fun RecordTab(
    videos: List<RecordedVideo>,
    state: RecordingState,
    duration: Long,
    onRecord: () -> Unit,
    onStop: () -> Unit,
    onSaveReplay: () -> Unit,
    onScreenshot: () -> Unit,
    onPlay: (RecordedVideo) -> Unit,
    onShare: (RecordedVideo) -> Unit,
    onDelete: (RecordedVideo) -> Unit,
    onShareApp: () -> Unit,
    onCapsule: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Duration is treated as whole seconds, so 125 shows as 02:05; 6000 or more seconds gives
        // a three-digit minute field.
        Text("สถานะ: $state  %02d:%02d".format(duration / 60, duration % 60))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only IDLE offers a start; every other state, including COUNTDOWN, offers stop
            // instead.
            if (state == RecordingState.IDLE) {
                Button(onClick = onRecord) { Text("เริ่มบันทึก") }
            } else {
                Button(onClick = onStop) { Text("หยุด") }
                // Screenshot is hidden only during the countdown, so it shows in every other
                // non-idle state.
                if (state != RecordingState.COUNTDOWN) TextButton(onClick = onScreenshot) { Text("จับภาพหน้าจอ") }
                // Saving a replay makes sense only while the replay buffer is filling.
                if (state == RecordingState.REPLAY_BUFFERING) TextButton(onClick = onSaveReplay) { Text("บันทึก Replay") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCapsule) { Text("ปุ่มลอย") }
            TextButton(onClick = onShareApp) { Text("แชร์แอป") }
            TextButton(onClick = onRefresh) { Text("รีเฟรช") }
        }
        // Lays out only the visible rows, so a long recording list is cheap to show.
        LazyColumn {
            // Rows are keyed by absolute path, so two entries with the same path would throw a
            // duplicate-key error; the key also keeps row state attached to its file when the list
            // is refreshed.
            items(videos, key = { it.file.absolutePath }) { video ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(video.file.name, Modifier.weight(1f))
                    TextButton(onClick = { onPlay(video) }) { Text("เล่น") }
                    TextButton(onClick = { onShare(video) }) { Text("แชร์") }
                    TextButton(onClick = { onDelete(video) }) { Text("ลบ") }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TrimmerTab(
    videos: List<RecordedVideo>,
    pendingPath: String?,
    onClearTrimPath: () -> Unit,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current
    // The file being trimmed; null shows the picker.
    var path by remember { mutableStateOf<String?>(null) }
    // Takes a path handed in from outside (for example, a request to trim a file) into local
    // state, then clears it at the source so it is not applied again; the effect runs again only
    // when pendingPath changes.
    LaunchedEffect(pendingPath) {
        if (pendingPath != null) {
            path = pendingPath
            onClearTrimPath()
        }
    }
    val source = path?.let { File(it) }
    // With no file chosen, the tab shows a picker and returns early, so the code below always has
    // a non-null source.
    if (source == null) {
        Column(Modifier.padding(16.dp)) {
            Text("เลือกวิดีโอที่จะตัด")
            videos.forEach { video -> TextButton(onClick = { path = video.file.absolutePath }) { Text(video.file.name) } }
        }
        return
    }
    // Read once per source (File compares by path); an unreadable file, missing metadata or a
    // non-numeric value all give 0 ms.
    val durationMs = remember(source) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(source.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // Released on every path, including failure, because the retriever holds native
            // resources.
            retriever.release()
        }
    }
    // Resets to the whole clip whenever the source changes, for example 0f..12500f for a 12.5 s
    // video.
    var range by remember(source) { mutableStateOf(0f..durationMs.toFloat()) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(source.name)
        // The slider's range is at least 0..1 so that a 0 ms result still gives a non-empty range.
        RangeSlider(value = range, onValueChange = { range = it }, valueRange = 0f..maxOf(durationMs, 1L).toFloat())
        // Milliseconds shown as seconds: 12500 becomes 12.5.
        Text("%.1f – %.1f วินาที".format(range.start / 1000, range.endInclusive / 1000))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // For clip.mp4, this writes clip_trim_<current millis>.mp4 in the same folder, so
            // earlier cuts are never overwritten.
            Button(onClick = {
                val output = File(source.parentFile, "${source.nameWithoutExtension}_trim_${System.currentTimeMillis()}.mp4")
                val ok = try {
                    // Float range ends are truncated to whole milliseconds; a thrown exception
                    // deletes any partial output and counts as failure.
                    VideoTrimmer.trim(source, output, range.start.toLong(), range.endInclusive.toLong())
                } catch (e: Exception) {
                    output.delete()
                    false
                }
                Toast.makeText(context, if (ok) "ตัดวิดีโอเรียบร้อย" else "จุดจบต้องอยู่หลังจุดเริ่ม", Toast.LENGTH_SHORT).show()
                if (ok) onRefresh()
            }) { Text("ตัดวิดีโอ") }
            // Clearing the path returns to the picker; the earlier pending path is not re-applied
            // because it was already cleared.
            TextButton(onClick = { path = null }) { Text("เลือกวิดีโออื่น") }
        }
    }
}

/** A labelled row of chips, one per option, with [selected] highlighted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Selection is decided by equals, so a current value that matches none of the options leaves
    // every chip unselected.
    Text(label)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, name) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(name) })
        }
    }
}

/**
 * Label on the left fills the row and pushes the switch to the end; when enabled is false the
 * switch shows its state but cannot be changed.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * Each handler copies the config captured in this composition, so two changes made before the
 * caller recomposes would each start from the same old config.
 */
@Composable
private fun SettingsTab(config: RecordingConfig, onConfigUpdated: (RecordingConfig) -> Unit) {
    val context = LocalContext.current
    // The replay unlock state, step progress and coffee count come from the session manager's
    // state flows, so this tab recomposes when they change.
    val unlocked by MonetagSessionManager.isReplayUnlocked.collectAsState()
    val step by MonetagSessionManager.replayUnlockStep.collectAsState()
    val coffee by MonetagSessionManager.coffeeCount.collectAsState()
    // A cancelled picker returns null and changes nothing.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Keeps read and write access to the chosen tree across app restarts, so the saved URI
            // stays usable later.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            onConfigUpdated(config.copy(customStorageTreeUri = uri.toString()))
        }
    }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Choice("แหล่งเสียง", listOf(AudioSource.NONE to "ไม่มี", AudioSource.MIC to "ไมโครโฟน", AudioSource.INTERNAL to "เสียงภายใน"), config.audioSource) {
            onConfigUpdated(config.copy(audioSource = it))
        }
        Toggle("ปุ่มลอยระหว่างบันทึก", config.showFloatingControls) { onConfigUpdated(config.copy(showFloatingControls = it)) }
        // Stays disabled until replay is unlocked, but still shows whatever value the config
        // holds.
        Toggle("Instant Replay", config.isReplayBufferEnabled, enabled = unlocked) { onConfigUpdated(config.copy(isReplayBufferEnabled = it)) }
        // The unlock button is shown only while replay is locked, with the current step out of the
        // required count.
        if (!unlocked) {
            Button(onClick = { MonetagSessionManager.openSmartLink(context, MonetagSessionManager.AdActionType.REPLAY_UNLOCK) }) {
                Text("ปลดล็อก Replay ($step/${MonetagSessionManager.REQUIRED_REPLAY_STEPS})")
            }
        }
        Choice("ความยาว Replay", listOf(15 to "15 วิ", 30 to "30 วิ", 60 to "60 วิ"), config.replayBufferSec) {
            onConfigUpdated(config.copy(replayBufferSec = it))
        }
        Toggle("ใช้ความละเอียดของเครื่อง", config.useDeviceResolution) { onConfigUpdated(config.copy(useDeviceResolution = it)) }
        Choice("แนวภาพ", listOf(RecordingConfig.ORIENTATION_PORTRAIT to "แนวตั้ง", RecordingConfig.ORIENTATION_LANDSCAPE to "แนวนอน"), config.orientation) {
            onConfigUpdated(config.copy(orientation = it))
        }
        // Resolutions are width-height pairs; the current size is compared as a Pair, so any other
        // size selects no chip.
        Choice("ความละเอียด", listOf(Pair(720, 1280), Pair(1080, 1920), Pair(1440, 2560)).map { it to "${it.first}x${it.second}" },
            Pair(config.width, config.height)) { onConfigUpdated(config.copy(width = it.first, height = it.second)) }
        Choice("บิตเรต", listOf(4_000_000 to "4 Mbps", 8_000_000 to "8 Mbps", 16_000_000 to "16 Mbps"), config.videoBitrate) {
            onConfigUpdated(config.copy(videoBitrate = it))
        }
        Choice("เฟรมเรต", listOf(30 to "30 fps", 60 to "60 fps"), config.frameRate) { onConfigUpdated(config.copy(frameRate = it)) }
        Choice("ธีม", listOf(ThemeMode.SYSTEM to "ตามระบบ", ThemeMode.LIGHT to "สว่าง", ThemeMode.DARK to "มืด"), config.themeMode) {
            onConfigUpdated(config.copy(themeMode = it))
        }
        // The label says the language takes effect the next time the app opens; this only stores
        // the code.
        Choice("ภาษา (มีผลเมื่อเปิดแอปใหม่)", listOf("system" to "ตามระบบ", "th" to "ไทย", "en" to "English"), config.languageCode) {
            onConfigUpdated(config.copy(languageCode = it))
        }
        Choice("นับถอยหลัง", listOf(0 to "ไม่มี", 3 to "3 วิ", 5 to "5 วิ"), config.countdownSec) { onConfigUpdated(config.copy(countdownSec = it)) }
        // Each keystroke sends a new config, so the field shows only what comes back through
        // config.
        OutlinedTextField(
            value = config.fileNamePattern,
            onValueChange = { onConfigUpdated(config.copy(fileNamePattern = it)) },
            label = { Text("รูปแบบชื่อไฟล์") }
        )
        // A null tree URI means files stay in the app's own storage.
        Text("โฟลเดอร์จัดเก็บ: ${config.customStorageTreeUri ?: "ในแอป"}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passing null opens the folder picker without a starting folder.
            TextButton(onClick = { folderPicker.launch(null) }) { Text("เลือกโฟลเดอร์") }
            // Clears only the stored URI; any persisted permission taken earlier is not released
            // here.
            TextButton(onClick = { onConfigUpdated(config.copy(customStorageTreeUri = null)) }) { Text("ใช้โฟลเดอร์ในแอป") }
        }
        Button(onClick = { MonetagSessionManager.openSmartLink(context, MonetagSessionManager.AdActionType.COFFEE_SUPPORT) }) {
            Text("เลี้ยงกาแฟ ☕ ($coffee)")
        }
    }
}
