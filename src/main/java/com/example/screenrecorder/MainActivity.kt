/*
 * Hosts the app's single Compose screen and turns its callbacks into commands for the recording,
 * floating-control and replay-guard services. Config changes from the UI, intents, resume and the
 * capsule path go through enforceReplayGate before they are kept in activeConfig, saved to
 * AppPreferences or copied into the static ScreenRecordService.activeConfig. A recording start is
 * a chain of steps: checkAndRequestPermissions, then checkOverlayAndStartProjection, then
 * requestMediaProjection, then startRecordingService with the capture token the system returns.
 * The video and screenshot lists are rebuilt from app-specific folders on create, on resume, and
 * when the service's save-event flows emit a new value.
 */
package com.example.screenrecorder

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.engine.UniversalCodecHelper
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordedScreenshot
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.service.FloatingControlService
import com.example.screenrecorder.service.ReplaySessionGuardService
import com.example.screenrecorder.service.ScreenRecordService
import com.example.screenrecorder.ui.MainScreen
import com.example.screenrecorder.ui.theme.ZScreenRecorderTheme
import com.example.screenrecorder.update.AppUpdateDialog
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import com.example.screenrecorder.util.DeveloperWarningUtil
import com.example.screenrecorder.util.LocaleHelper
import java.io.File

class MainActivity : ComponentActivity() {
    
    /**
     * Compose state: setContent reads it, so each assignment recomposes MainScreen and may switch
     * the theme.
     */
    private var activeConfig by mutableStateOf(RecordingConfig())
    /**
     * Snapshot list handed to MainScreen as is; loadVideos replaces its contents in place rather
     * than swapping the list object.
     */
    private val recordedVideos = mutableStateListOf<RecordedVideo>()
    private val recordedScreenshots = mutableStateListOf<RecordedScreenshot>()
    /**
     * Tab index read by MainScreen; handleIncomingIntent sets 1 for the trimmer and 2 for
     * settings, and 0 is the starting tab.
     */
    private var currentTab by mutableIntStateOf(0)
    /**
     * Set only by ACTION_OPEN_TRIMMER and cleared by MainScreen through onClearTrimPath, so a path
     * is handed over once.
     */
    private var pendingTrimVideoPath by mutableStateOf<String?>(null)
    
    /**
     * Actions that other components can put on an intent to this activity; handleIncomingIntent
     * reacts to them on create and on onNewIntent.
     */
    companion object {
        const val ACTION_TRIGGER_RECORD = "com.example.screenrecorder.action.TRIGGER_RECORD"
        const val ACTION_OPEN_TRIMMER = "com.example.screenrecorder.action.OPEN_TRIMMER"
        const val ACTION_OPEN_SETTINGS = "com.example.screenrecorder.action.OPEN_SETTINGS"
        const val EXTRA_VIDEO_PATH = "extra_video_path"
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * Activity Result API requires; it receives the system's screen-capture consent.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The gate runs again at result time because the replay unlock state may have changed
            // while the consent dialog was open.
            val config = MonetagSessionManager.enforceReplayGate(activeConfig)
            startRecordingService(result.resultCode, result.data!!, config)
            moveTaskToBack(true) // Minimize to background as soon as recording starts
        } else {
            Toast.makeText(this, "ยกเลิกการอนุญาตบันทึกหน้าจอ", Toast.LENGTH_SHORT).show()
        }
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val audioGranted = permissions[android.Manifest.permission.RECORD_AUDIO] ?: false
        // Only the RECORD_AUDIO entry is checked, and only while an audio source is set; a denied
        // notification permission still lets the chain go on to the overlay check.
        if (!audioGranted && activeConfig.audioSource != AudioSource.NONE) {
            Toast.makeText(this, "จำเป็นต้องมีสิทธิ์เข้าถึงไมโครโฟนเพื่อบันทึกเสียง", Toast.LENGTH_LONG).show()
        } else {
            checkOverlayAndStartProjection()
        }
    }

    /** Set by the path that last opened the overlay settings: true for the recording chain. */
    private var overlayForRecording = false

    /**
     * Shared by the recording chain and the capsule path. The overlay settings screen returns no
     * useful result, so the permission is checked again here, and on success it goes on to the
     * capture consent for the recording chain and to openFloatingCapsuleAndExitToHome otherwise.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Settings.canDrawOverlays(this)) {
            if (overlayForRecording) requestMediaProjection() else openFloatingCapsuleAndExitToHome()
        } else {
            Toast.makeText(this, "ไม่ได้รับอนุญาตให้แสดงทับแอปอื่น", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs before onCreate, so activeConfig is not set yet; the language is read straight from
     * saved preferences and wrapped into the base context so resources load in that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val savedConfig = AppPreferences.loadConfig(newBase)
        val localizedContext = LocaleHelper.applyLanguage(newBase, savedConfig.languageCode)
        super.attachBaseContext(localizedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is locked before super.onCreate so the first layout is already portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        
        // Initialised before the first enforceReplayGate call below, which depends on the session
        // state.
        MonetagSessionManager.init(this)
        
        // Load active preferences from SharedPreferences
        activeConfig = MonetagSessionManager.enforceReplayGate(
            AppPreferences.loadConfig(this)
        )
        
        // Apply dynamic language resolution safely at startup
        LocaleHelper.applyLanguage(this, activeConfig.languageCode)
        
        // The static service config is seeded with the gated config, so the service and the
        // floating controls see the same settings before the UI changes anything.
        ScreenRecordService.activeConfig = activeConfig
        loadVideos()
        loadScreenshots()
        
        // Covers an action delivered with the launch intent; onNewIntent covers later intents to
        // an existing instance.
        handleIncomingIntent(intent)
        
        setContent {
            // Determine active theme
            val currentTheme = activeConfig.themeMode
            // SYSTEM defers to isSystemInDarkTheme, which is re-read on recomposition, so a system
            // theme change updates the UI.
            val isDark = when (currentTheme) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            
            ZScreenRecorderTheme(darkTheme = isDark) {
                // Collects the service's static flows, so state and duration stay current whether
                // or not this activity started the recording.
                val recordingState by ScreenRecordService.recordingState.collectAsState()
                val recordingDuration by ScreenRecordService.durationFlow.collectAsState()
                val newVideoSaved by ScreenRecordService.newVideoSavedEvent.collectAsState()
                val newScreenshotSaved by ScreenRecordService.newScreenshotSavedEvent.collectAsState()
                
                // Observe when a new video is saved and reload the list
                LaunchedEffect(newVideoSaved) {
                    // The effect is keyed on the event value, so a new value cancels a pending
                    // delay and restarts; two saves less than 1200 ms apart give a single reload.
                    // The initial null does nothing.
                    if (newVideoSaved != null) {
                        kotlinx.coroutines.delay(1200) // short delay before reloading
                        loadVideos()
                    }
                }
                
                // Observe when a new screenshot is captured, open it and reload the list
                LaunchedEffect(newScreenshotSaved) {
                    if (newScreenshotSaved != null) {
                        // Reads the folder directly instead of recordedScreenshots, which may not
                        // hold the new file yet; files are sorted newest first by modification
                        // time. A missing directory or a null listFiles result gives an empty
                        // list.
                        val savedScreenshots = getExternalFilesDir(null)?.resolve("Screenshots")?.listFiles { file ->
                            file.isFile && (file.extension.equals("png", ignoreCase = true) || file.extension.equals("jpg", ignoreCase = true))
                        }?.sortedByDescending { it.lastModified() } ?: emptyList()
                        
                        if (savedScreenshots.isNotEmpty()) {
                            kotlinx.coroutines.delay(1200)
                            // Opens the newest image on disk; the event value acts only as a
                            // trigger and is not used to choose the file.
                            viewScreenshot(RecordedScreenshot(savedScreenshots.first()))
                        }
                        // Runs even when no image was found, so the list is still refreshed.
                        loadScreenshots()
                    }
                }
                
                val updateState by AppUpdateManager.updateState.collectAsState()
                // remember keeps the package lookup to one call per composition; longVersionCode
                // is used from API 28 (P) and truncated to Int, and the deprecated versionCode is
                // used below that.
                val currentVersionCode = remember {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                        } else {
                            @Suppress("DEPRECATION")
                            packageManager.getPackageInfo(packageName, 0).versionCode
                        }
                    } catch (e: Exception) {
                        BuildConfig.VERSION_CODE
                    }
                }

                // The Unit key runs this once per composition, so the developer alert and update
                // check repeat only when setContent runs again after the activity is recreated.
                LaunchedEffect(Unit) {
                    DeveloperWarningUtil.checkDeveloperAlert(this@MainActivity, currentVersionCode)
                    AppUpdateManager.checkForUpdates(this@MainActivity, currentVersionCode)
                }
                
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // All user actions come back through these callbacks; the screen holds no
                    // recording logic of its own.
                    MainScreen(
                        recordedVideos = recordedVideos,
                        recordingState = recordingState,
                        recordingDuration = recordingDuration,
                        activeConfig = activeConfig,
                        currentTab = currentTab,
                        pendingTrimVideoPath = pendingTrimVideoPath,
                        onClearTrimPath = { pendingTrimVideoPath = null },
                        onConfigUpdated = { newConfig ->
                            val gatedConfig = MonetagSessionManager.enforceReplayGate(newConfig)
                            activeConfig = gatedConfig
                            ScreenRecordService.activeConfig = gatedConfig
                            AppPreferences.saveConfig(this@MainActivity, gatedConfig)
                        },
                        onTriggerRecord = { config ->
                            val gatedConfig = MonetagSessionManager.enforceReplayGate(config)
                            if (gatedConfig != config) {
                                // The gated config is written back only when the gate changed
                                // something, so the UI and preferences show replay turned off
                                // instead of keeping a value the session does not allow.
                                activeConfig = gatedConfig
                                AppPreferences.saveConfig(this@MainActivity, gatedConfig)
                            }
                            // APPLY CODEC COMPATIBILITY & DEVICE LIMIT RESOLUTION!
                            val adjustedConfig = CodecValidator.resolveAndValidateConfig(
                                this@MainActivity,
                                gatedConfig
                            )
                            
                            // Display a warning if user's resolution was downscaled
                            val requestedResolution = if (gatedConfig.useDeviceResolution) {
                                // With useDeviceResolution the requested size is the device's own
                                // resolution for the chosen orientation, so it is compared in the
                                // same orientation the user picked.
                                UniversalCodecHelper.getDeviceResolution(
                                    this@MainActivity,
                                    gatedConfig.orientation
                                )
                            } else {
                                Pair(gatedConfig.width, gatedConfig.height)
                            }
                            
                            if (adjustedConfig.width != requestedResolution.first || adjustedConfig.height != requestedResolution.second) {
                                // Either dimension differing triggers the toast. For example,
                                // 2560x1440 requested and 1920x1080 returned shows both sizes; an
                                // equal pair shows nothing.
                                Toast.makeText(
                                    this@MainActivity,
                                    "ชิปเครื่องนี้บันทึกได้สูงสุดที่ ${adjustedConfig.width}x${adjustedConfig.height} ระบบจึงย่อจาก ${requestedResolution.first}x${requestedResolution.second} ให้อัตโนมัติ",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            
                            ScreenRecordService.activeConfig = adjustedConfig
                            checkAndRequestPermissions(adjustedConfig)
                        },
                        onStopRecording = {
                            stopRecordingService()
                        },
                        onSaveReplay = {
                            val saveReplayIntent = Intent(this@MainActivity, ScreenRecordService::class.java).apply {
                                // A bare command intent with no extras; the service works out what
                                // to do from the action string alone.
                                action = "com.example.screenrecorder.action.SAVE_REPLAY"
                            }
                            startService(saveReplayIntent)
                        },
                        onScreenshot = {
                            val screenshotIntent = Intent(this@MainActivity, ScreenRecordService::class.java).apply {
                                // Like the replay-save command, it carries only an action; the
                                // resulting file is picked up through newScreenshotSavedEvent
                                // above.
                                action = "com.example.screenrecorder.action.SCREENSHOT"
                            }
                            startService(screenshotIntent)
                        },
                        onPlayVideo = { playVideo(it) },
                        onShareVideo = { shareVideo(it) },
                        onDeleteVideo = { deleteVideo(it) },
                        onShareApp = {
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                // Plain-text share through a chooser, so the user picks the target
                                // app each time.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, "ZCapture")
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    "แนะนำแอป ZCapture อัดหน้าจอและบันทึกไฮไลท์ย้อนหลังลื่นๆ แบบในคอม! ดาวน์โหลดได้ที่: https://app-download.example"
                                )
                            }
                            startActivity(Intent.createChooser(shareIntent, "แชร์แอป"))
                        },
                        onOpenFloatingCapsule = {
                            openFloatingCapsuleAndExitToHome()
                        },
                        onRefreshVideos = {
                            loadVideos()
                        }
                    )
                    
                    // Drawn after MainScreen in the same Surface so it appears on top; its state
                    // comes from AppUpdateManager.updateState.
                    AppUpdateDialog(
                        state = updateState,
                        currentVersionCode = currentVersionCode,
                        onDismiss = {
                            AppUpdateManager.dismissDialog(this@MainActivity)
                        }
                    )
                }
            }
        }
    }

    /**
     * Delivered when an existing instance is brought forward, so the same action handling applies
     * without going through onCreate again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // A null intent or an unknown action falls through and does nothing.
        when (intent?.action) {
            ACTION_TRIGGER_RECORD -> {
                val gatedConfig = MonetagSessionManager.enforceReplayGate(activeConfig)
                // Like onTriggerRecord, it saves only when the gate actually changed the config,
                // but here it also updates the service's static config at once.
                if (gatedConfig != activeConfig) {
                    activeConfig = gatedConfig
                    ScreenRecordService.activeConfig = gatedConfig
                    AppPreferences.saveConfig(this, gatedConfig)
                }
                // The codec check may lower the resolution; that result is passed only to the
                // permission chain and is not stored in activeConfig or preferences.
                val compatConfig = CodecValidator.resolveAndValidateConfig(this, gatedConfig)
                checkAndRequestPermissions(compatConfig)
            }
            ACTION_OPEN_TRIMMER -> {
                currentTab = 1 // Switch to the tab holding the trimmer
                // The extra may be absent, which leaves the path null and gives MainScreen nothing
                // to open.
                pendingTrimVideoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
            }
            ACTION_OPEN_SETTINGS -> {
                currentTab = 2 // Switch to Settings Tab
            }
        }
    }

    /**
     * Files may have been added or deleted while the app was in the background, so both lists are
     * reloaded every time it comes back.
     */
    override fun onResume() {
        super.onResume()
        loadVideos()
        loadScreenshots()
        
        // Ensure Monetag session status is checked and applied on resume
        MonetagSessionManager.handleAppResume(this)
        
        // Start the session guard only while replay is unlocked or an unlock is in progress
        if (MonetagSessionManager.isReplayUnlocked.value || MonetagSessionManager.replayUnlockStep.value > 0) {
            // A replayUnlockStep above zero counts as an unlock in progress, so the guard service
            // starts before the unlock is complete.
            ReplaySessionGuardService.start(this)
        }
        
        // If replay is locked, disable Replay Buffer in UI state and preferences
        if (!MonetagSessionManager.isReplayUnlocked.value) {
            // Writes happen only when the flag is actually on, so a resume with replay already off
            // changes nothing.
            if (activeConfig.isReplayBufferEnabled) {
                activeConfig = activeConfig.copy(isReplayBufferEnabled = false)
                // The service config is passed through the gate instead of being copied from
                // activeConfig, so its other fields, such as a codec-adjusted size, are left as
                // they were.
                ScreenRecordService.activeConfig = MonetagSessionManager.enforceReplayGate(ScreenRecordService.activeConfig)
                // Only the replay flag is cleared in preferences; the rest of the saved config
                // stays.
                AppPreferences.clearReplayBufferEnabled(this)
            }
        }
    }

    /**
     * Returns before touching the list when the folder does not exist. A null listFiles result
     * becomes an empty list, which clears the displayed videos.
     */
    fun loadVideos() {
        val dir = File(getExternalFilesDir(null), "Recordings")
        if (!dir.exists()) return
        
        val files = dir.listFiles { file ->
            file.isFile && file.extension.equals("mp4", ignoreCase = true)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
        
        // Clearing and refilling the same snapshot list makes Compose see the new contents, newest
        // first.
        recordedVideos.clear()
        recordedVideos.addAll(files.map { RecordedVideo(it) })
    }
    
    /**
     * Same rules as loadVideos, but for png and jpg files in Screenshots, matched in any letter
     * case.
     */
    fun loadScreenshots() {
        val dir = File(getExternalFilesDir(null), "Screenshots")
        if (!dir.exists()) return
        
        val files = dir.listFiles { file ->
            file.isFile && (file.extension.equals("png", ignoreCase = true) || file.extension.equals("jpg", ignoreCase = true))
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
        
        recordedScreenshots.clear()
        recordedScreenshots.addAll(files.map { RecordedScreenshot(it) })
    }

    /**
     * The authority must match the FileProvider declared for the app; a file outside its
     * configured paths makes getUriForFile throw, which ends in the toast instead of a crash.
     */
    fun playVideo(video: RecordedVideo) {
        try {
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, video.file)
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                // Without the read grant, the app that opens the content URI could not read the
                // file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "เปิดวิดีโอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถเปิดวิดีโอได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Opens the image through the same FileProvider authority and read grant as playVideo, inside
     * a chooser.
     */
    private fun viewScreenshot(screenshot: RecordedScreenshot) {
        try {
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, screenshot.file)
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "image/png")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "ดูภาพหน้าจอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถเปิดภาพได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The file goes out as EXTRA_STREAM with a read grant. Any failure, including a missing
     * provider path or no app to handle the intent, is shown as a toast.
     */
    fun shareVideo(video: RecordedVideo) {
        try {
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, video.file)
            
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "แชร์วิดีโอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถแชร์วิดีโอได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun shareScreenshot(screenshot: RecordedScreenshot) {
        try {
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, screenshot.file)
            
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "แชร์ภาพหน้าจอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถแชร์ภาพได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun deleteVideo(video: RecordedVideo) {
        // A missing file counts as a failure; the list is reloaded only after a successful delete.
        if (video.file.exists() && video.file.delete()) {
            Toast.makeText(this, "ลบวิดีโอเรียบร้อย", Toast.LENGTH_SHORT).show()
            loadVideos()
        } else {
            Toast.makeText(this, "ไม่สามารถลบไฟล์ได้", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun deleteScreenshot(screenshot: RecordedScreenshot) {
        if (screenshot.file.exists() && screenshot.file.delete()) {
            Toast.makeText(this, "ลบภาพหน้าจอเรียบร้อย", Toast.LENGTH_SHORT).show()
            loadScreenshots()
        } else {
            Toast.makeText(this, "ไม่สามารถลบไฟล์ได้", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A no-op when the app is already exempt. If the direct per-app request cannot be started, the
     * general settings list is tried, and if that also fails it is silently ignored.
     */
    private fun requestIgnoreBatteryOptimizationsIfNeeded() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        powerManager?.let {
            val isIgnoring = it.isIgnoringBatteryOptimizations(packageName)
            if (!isIgnoring) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    // Fallback to the general battery optimization settings
                    try {
                        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        startActivity(fallbackIntent)
                    } catch (e2: Exception) {
                        // Ignore if even fallback intent fails
                    }
                }
            }
        }
    }

    /**
     * The battery request starts an activity and does not wait for its result, so the permission
     * dialog or the next step can open right after it.
     */
    fun checkAndRequestPermissions(config: RecordingConfig) {
        requestIgnoreBatteryOptimizationsIfNeeded()
        val permissionsToRequest = mutableListOf<String>()

        if (config.audioSource != AudioSource.NONE) {
             if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                 permissionsToRequest.add(android.Manifest.permission.RECORD_AUDIO)
             }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so earlier
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // With nothing to ask, the dialog is skipped and the chain goes straight to the overlay
        // check; otherwise permissionLauncher picks it up when the user answers.
        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            checkOverlayAndStartProjection()
        }
    }

    private fun checkOverlayAndStartProjection() {
        // Overlay access matters only when floating controls are on; with them off, projection is
        // requested even without the permission.
        if (activeConfig.showFloatingControls && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "กรุณาอนุญาตให้แสดงทับแอปอื่นเพื่อเปิดใช้งานปุ่มลอย", Toast.LENGTH_LONG).show()
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayForRecording = true
            overlayPermissionLauncher.launch(intent)
        } else {
            requestMediaProjection()
        }
    }

    private fun requestMediaProjection() {
        // The consent screen is a system activity; its answer comes back through
        // screenCaptureLauncher.
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = manager.createScreenCaptureIntent()
        screenCaptureLauncher.launch(captureIntent)
    }

    fun openFloatingCapsuleAndExitToHome() {
        // Without overlay access the settings screen opens, and overlayPermissionLauncher calls
        // this method again once access is granted, so the capsule starts on that second pass.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "กรุณาเปิดสิทธิ์ 'แสดงทับแอปอื่น' เพื่อเปิดใช้งานเมนูปุ่มลอย", Toast.LENGTH_LONG).show()
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            overlayForRecording = false
            overlayPermissionLauncher.launch(intent)
        } else {
            // Update ACTIVE config with the replay gate applied
            val gatedConfig = MonetagSessionManager.enforceReplayGate(activeConfig)
            if (gatedConfig != activeConfig) {
                activeConfig = gatedConfig
                AppPreferences.saveConfig(this, gatedConfig)
            }

            // The service config is set before the capsule starts, so capsule-triggered recordings
            // use the gated settings.
            ScreenRecordService.activeConfig = gatedConfig
            FloatingControlService.start(this)
            
            // Exit out cleanly to the Home Screen instead of returning back to our app!
            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(homeIntent)
            Toast.makeText(this, "เปิดตัวลอยอัดหน้าจอแล้ว สามารถลากขยับได้อิสระ", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startRecordingService(resultCode: Int, data: Intent, config: RecordingConfig) {
        // Gated once more right before it leaves the activity, so the service never receives a
        // replay setting the session does not allow.
        val safeConfig = MonetagSessionManager.enforceReplayGate(config)
        val intent = Intent(this, ScreenRecordService::class.java).apply {
            action = "com.example.screenrecorder.action.START"
            putExtra("extra_result_code", resultCode)
            putExtra("extra_result_data", data)
            putExtra("extra_config", safeConfig)
        }
        // Uses startForegroundService on Android O and later, where the started service has a
        // short time limit in which to call startForeground.
        ContextCompat.startForegroundService(this, intent)
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Config changes, a running capsule, or a recording that is not IDLE all keep the replay
        // state; only a real app close resets it.
        val shouldResetReplay = if (isChangingConfigurations || FloatingControlService.isRunning()) {
            false // Preserve temporary state/orientation change, or when Floating Capsule runs
        } else {
            if (ScreenRecordService.recordingState.value != RecordingState.IDLE) {
                false // Recording/Starting still running in the background
            } else {
                // If there are no remaining tasks belonging to our app in recent screens, treat it as closed!
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // No remaining app tasks counts as closed. If appTasks throws, the app is treated
                // as still having tasks, so nothing is reset.
                val hasTasks = try {
                    activityManager?.appTasks?.isNotEmpty() ?: false
                } catch (e: Exception) {
                    true
                }
                !hasTasks
            }
        }
        
        // Example: the user swipes the app away from recents while idle with no capsule running,
        // so appTasks is empty, shouldResetReplay is true, and the replay lock and flag are
        // cleared.
        if (shouldResetReplay) {
            // Clean up Session-Persistent Replay Buffer settings immediately on App exit/kill
            MonetagSessionManager.resetReplayLock()
            // Disable replay buffer in the service config
            ScreenRecordService.activeConfig = ScreenRecordService.activeConfig.copy(isReplayBufferEnabled = false)
            // applicationContext is used because the activity is already being destroyed.
            AppPreferences.clearReplayBufferEnabled(applicationContext)
        }
    }
    
    /**
     * Stop is a command intent to the service; the UI learns that recording ended through
     * recordingState, not from this call.
     */
    fun stopRecordingService() {
        val intent = Intent(this, ScreenRecordService::class.java).apply {
            action = "com.example.screenrecorder.action.STOP"
        }
        startService(intent)
    }
}
