/*
 * Drives MainActivity end to end under Robolectric: each test saves preferences, launches the
 * activity through ActivityScenario, works the Compose screen by its Thai labels and then checks
 * files in the Recordings folder, toasts, shared state flows or started intents. Recording tests
 * go through record(), which clicks start, answers the capture consent with the stub projection
 * and lets Host deliver the services the app starts and stops. Launched scenarios are collected
 * and closed after each test, while other @After methods reset the replay lock and the update URL
 * system property.
 */
package com.example.screenrecorder

import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.engine.VideoTrimmer
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.service.FloatingControlService
import com.example.screenrecorder.service.ReplaySessionGuardService
import com.example.screenrecorder.ui.TransparentCaptureActivity
import com.example.screenrecorder.update.AppUpdateManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.service.ScreenRecordService
import com.example.screenrecorder.util.AppPreferences
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs that start on MainActivity, driven as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * An empty rule launches nothing itself; each test starts its own activities with launch(),
     * and compose finds nodes in whichever of them is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so every use re-resolves the folder and creates it again if missing; the Compose
     * library and record() read the same folder.
     */
    private val recordings get() = File(app.getExternalFilesDir(null), "Recordings").apply { mkdirs() }

    /**
     * Every scenario opened through launch() is kept here so closeActivities can close it, and so
     * record(null) can reuse the newest one.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * The saved language code should show up as the first locale in the activity's resource
     * configuration.
     */
    @Test fun openAppAppliesSavedLanguageAndStartsOnRecordTab() {
        AppPreferences.saveConfig(app, RecordingConfig(themeMode = ThemeMode.DARK, languageCode = "en"))
        launch().onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        compose.onNodeWithText("เริ่มบันทึก").assertExists()
        // Sets the JVM default locale back to US; this runs only when the checks above pass.
        Locale.setDefault(Locale.US)
    }

    /**
     * Timestamps of 1,000,000 and 2,000,000 ms fix the order, so the expected list is new.mp4 then
     * old.mp4.
     */
    @Test fun libraryListsNewestFirstAndDeleteOfMissingFileFails() {
        File(recordings, "old.mp4").apply { writeText("a"); setLastModified(1_000_000) }
        val newest = File(recordings, "new.mp4").apply { writeText("b"); setLastModified(2_000_000) }
        launch()
        val names = compose.onAllNodesWithText(".mp4", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("new.mp4", "old.mp4"), names)
        // The file vanishes from disk but stays in the shown list, so the first delete button,
        // which belongs to new.mp4, hits a missing file and should raise the failure toast.
        newest.delete()
        compose.onAllNodesWithText("ลบ")[0].performClick()
        assertEquals("ไม่สามารถลบไฟล์ได้", ShadowToast.getTextOfLatestToast())
    }

    /**
     * use closes the settings activity after the 60 fps click; the second launch then reads the
     * frame rate back from stored preferences.
     */
    @Test fun settingSurvivesRestart() {
        launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_SETTINGS)).use {
            compose.onNodeWithText("60 fps").performScrollTo().performClick()
        }
        compose.waitForIdle()
        launch().onActivity { assertEquals(60, AppPreferences.loadConfig(it).frameRate) }
    }

    @Test fun shareAppStartsTextChooser() {
        launch()
        compose.onNodeWithText("แชร์แอป").performClick()
        // The share intent is started from the app context, so it is read from the application's
        // shadow rather than the activity's.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("text/plain", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    /**
     * A new test-class instance is made for each test, so this Host and its services map start
     * empty every time.
     */
    private val host = Host(app)

    /** Records for [ms] through a new MainActivity with [config] saved, or the open one when null; the newest file after Stop. */
    private fun record(config: RecordingConfig?, ms: Long = 1500, during: () -> Unit = {}): File {
        config?.let { AppPreferences.saveConfig(app, it) }
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        val scenario = if (config == null) scenarios.last() else { scenarios.onEach { it.close() }.clear(); launch() }
        compose.onNodeWithText("เริ่มบันทึก").performClick()
        // The consent request sits in the activity's started-for-result queue, so it must be
        // answered from inside onActivity.
        scenario.onActivity { host.answerConsent(it) }
        host.run(ms)
        during()
        compose.onNodeWithText("หยุด").performClick()
        host.run(1500)
        // The recorder must be back to IDLE once stop has been handled; only then is the newest
        // file taken by last-modified time.
        assertEquals(RecordingState.IDLE, ScreenRecordService.recordingState.value)
        return recordings.listFiles()!!.maxBy { it.lastModified() }
    }

    /**
     * A countdown of 0 and a fixed 720×1280 size with device resolution off; with 16×16
     * macroblocks that is 45×80 = 3600 blocks.
     */
    private val micConfig = RecordingConfig(audioSource = AudioSource.MIC, countdownSec = 0, width = 720, height = 1280, useDeviceResolution = false)

    @Test fun recordThenStopSavesMp4AndListsIt() {
        val file = record(micConfig) { assertEquals(RecordingState.RECORDING, ScreenRecordService.recordingState.value) }
        assertTrue(file.name.endsWith(".mp4") && file.length() > 0)
        compose.waitUntil(5000) { compose.onAllNodesWithText(file.name).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The overlay settings screen is asked for first; granting overlays and then returning
     * RESULT_CANCELED must still lead on to the capture consent, so the flow rests on the overlay
     * setting and not the result code.
     */
    @Test fun overlayGrantedFromRecordGoesOnToConsent() {
        AppPreferences.saveConfig(app, micConfig.copy(showFloatingControls = true))
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launch()
        compose.onNodeWithText("เริ่มบันทึก").performClick()
        scenario.onActivity {
            val overlay = generateSequence { shadowOf(it).nextStartedActivityForResult }
                .first { r -> r.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(it).receiveResult(overlay.intent, android.app.Activity.RESULT_CANCELED, null)
            assertTrue(host.answerConsent(it))
        }
    }

    /**
     * The quoted 'clip' is literal text, so only the .mp4 extension is added; the unclosed quote
     * in 'bad cannot be used, and the name falls back to ZRec_ plus 8 digits, an underscore and 6
     * digits.
     */
    @Test fun fileNamePatternGetsMp4AndBadPatternFallsBack() {
        assertEquals("clip.mp4", record(micConfig.copy(fileNamePattern = "'clip'")).name)
        assertTrue(record(micConfig.copy(fileNamePattern = "'bad")).name.matches(Regex("ZRec_\\d{8}_\\d{6}\\.mp4")))
    }

    /**
     * The only encoder offered is AVC Baseline at level 3.1, whose frame limit of 3600 macroblocks
     * is too small for 1920×1080 (120×68 = 8160 blocks), so the validator must shrink the size
     * until the encoder supports it.
     */
    @Test fun codecValidatorFitsSizeToEncoder() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level = MediaCodecInfo.CodecProfileLevel.AVCLevel31
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(caps).build())
        val fitted = CodecValidator.resolveAndValidateConfig(app, micConfig.copy(width = 1920, height = 1080))
        assertTrue(fitted.width < 1920 && caps.videoCapabilities.isSizeSupported(fitted.width, fitted.height))
        // micConfig's 720×1280 is already within the encoder's limits, so the validator must
        // return the very same object instead of a copy.
        assertSame(micConfig, CodecValidator.resolveAndValidateConfig(app, micConfig))
    }

    /**
     * The source gets a duration of 3000 ms and one AVC track of 4096 bytes from the shadow
     * retriever and extractor; its real content is a single character.
     */
    @Test fun trimmerWritesShorterCopyAndRefusesEmptyRange() {
        val source = File(recordings, "rec.mp4").apply { writeText("x") }
        ShadowMediaMetadataRetriever.addMetadata(source.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.absolutePath),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), ByteArray(4096) { it.toByte() })
        launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_TRIMMER)
            .putExtra(MainActivity.EXTRA_VIDEO_PATH, source.absolutePath))
        // Each slider thumb exposes SetProgress; index 1 is moved to 2000 ms and index 0 to 1000
        // ms, asking for a 1000 ms cut.
        val thumbs = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        thumbs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        thumbs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1000f) }
        compose.onNodeWithText("ตัดวิดีโอ").performClick()
        assertEquals("ตัดวิดีโอเรียบร้อย", ShadowToast.getTextOfLatestToast())
        assertTrue(recordings.listFiles()!!.single { it.name.startsWith("rec_trim_") }.length() > 0)
        val refused = File(recordings, "refused.mp4")
        // Start and end both at 2000 ms make an empty range; the assertion needs trim to return
        // false and no output file to be created.
        assertFalse(VideoTrimmer.trim(source, refused, 2000, 2000) || refused.exists())
    }

    /** Clicks the capsule's button labelled [label]. */
    private fun capsule(label: String) = ArrayList<View>().apply {
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .forEach { it.findViewsWithText(this, label, View.FIND_VIEWS_WITH_TEXT) }
    }.first().performClick()

    /**
     * The capsule's record button starts TransparentCaptureActivity from the app context; the test
     * builds that activity from the captured intent so it can answer its consent.
     */
    @Test fun capsuleRecordsThroughCaptureActivityAndStops() {
        ShadowSettings.setCanDrawOverlays(true)
        AppPreferences.saveConfig(app, micConfig)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        launch()
        compose.onNodeWithText("ปุ่มลอย").performClick()
        host.run()
        capsule("อัด")
        val capture = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == TransparentCaptureActivity::class.java.name }
        assertTrue(host.answerConsent(Robolectric.buildActivity(TransparentCaptureActivity::class.java, capture).setup().get()))
        host.run(1500)
        assertEquals(RecordingState.RECORDING, ScreenRecordService.recordingState.value)
        capsule("หยุด")
        host.run(1500)
        // Exactly one file must exist after stopping, and the floating control service must have
        // ended along with the recording.
        assertTrue(recordings.listFiles()!!.single().length() > 0)
        assertFalse(FloatingControlService.isRunning())
    }

    /** Presses the settings button starting with [button], leaves for the smartlink and returns after [awayMs]. */
    private fun visitSmartLink(scenario: ActivityScenario<MainActivity>, button: String, awayMs: Long) {
        compose.onNodeWithText(button, substring = true).performScrollTo().performClick()
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(awayMs))
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun openSettings() = launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_SETTINGS))

    @After fun lockReplay() = MonetagSessionManager.resetReplayLock()

    /**
     * A 1000 ms visit gives the too-short toast; after that, two 4000 ms visits are needed, the
     * first leaving replay locked and the second unlocking it.
     */
    @Test fun unlockNeedsTwoLongVisitsAndTaskRemovalLocksAgain() {
        val scenario = openSettings()
        visitSmartLink(scenario, "ปลดล็อก Replay", 1000)
        assertEquals(app.getString(R.string.monetag_dwell_too_short), ShadowToast.getTextOfLatestToast())
        visitSmartLink(scenario, "ปลดล็อก Replay", 4000)
        assertFalse(MonetagSessionManager.isReplayUnlocked.value)
        visitSmartLink(scenario, "ปลดล็อก Replay", 4000)
        assertTrue(MonetagSessionManager.isReplayUnlocked.value)
        // Delivers the services started so far, so the guard service exists in host.services;
        // getValue throws if it was never started.
        host.run()
        host.services.getValue(ReplaySessionGuardService::class.java.name).onTaskRemoved(Intent(app, MainActivity::class.java))
        // Removing the task must both lock replay again and turn the replay buffer off in the
        // saved config.
        assertFalse(MonetagSessionManager.isReplayUnlocked.value || AppPreferences.loadConfig(app).isReplayBufferEnabled)
    }

    @Test fun replaySavesBufferedSecondsWhileBuffering() {
        AppPreferences.saveConfig(app, micConfig)
        val scenario = openSettings()
        // Two 4000 ms visits unlock replay; the second toggle on the settings screen is then
        // switched and the settings saved before recording.
        repeat(2) { visitSmartLink(scenario, "ปลดล็อก Replay", 4000) }
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onNodeWithText("บันทึก").performClick()
        // Passing null makes record() reuse the settings scenario, so recording starts in replay
        // buffering; saving a replay mid-buffer must write one file and leave the state at
        // REPLAY_BUFFERING.
        record(null, 2000) {
            assertEquals(RecordingState.REPLAY_BUFFERING, ScreenRecordService.recordingState.value)
            compose.onNodeWithText("บันทึก Replay").performClick()
            host.run()
            assertTrue(recordings.listFiles()!!.single().length() > 0)
            assertEquals(RecordingState.REPLAY_BUFFERING, ScreenRecordService.recordingState.value)
        }
    }

    @Test fun coffeeCountsAndCoolsDown() {
        // Moves the main looper clock 9 s forward before any visit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        val scenario = openSettings()
        visitSmartLink(scenario, "เลี้ยงกาแฟ", 4000)
        // One long visit must store a count of 1 under coffee_cups_count in monetag_prefs.
        assertEquals(1, app.getSharedPreferences("monetag_prefs", 0).getInt("coffee_cups_count", 0))
        // A second press right away must show the wait toast and leave the count at 1.
        compose.onNodeWithText("เลี้ยงกาแฟ", substring = true).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("กรุณารออีก"))
        assertEquals(1, MonetagSessionManager.coffeeCount.value)
    }

    /** Serves the stub update document [name] on this machine, or points the app at a closed port when null. */
    private fun serveUpdate(name: String?) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = File("stubs/update-server/$name").readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        if (name != null) server.start()
        System.setProperty("zrec.update.url", "http://127.0.0.1:${server.address.port}/$name")
        if (name == null) server.stop(0)
    }

    @After fun stopUpdates() { System.clearProperty("zrec.update.url") }

    /**
     * After "later" is pressed in the first launch, a second launch must not show the dialog for
     * the same version again; the 1000 ms real-time sleep gives the check a chance to run.
     */
    @Test fun newerVersionShowsDialogUntilDismissed() {
        serveUpdate("update.json")
        launch().use { compose.waitUntil(5000) { compose.onAllNodesWithText("ภายหลัง").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("1.2.0", substring = true).assertExists()
            compose.onNodeWithText("ภายหลัง").performClick() }
        launch()
        Thread.sleep(1000)
        compose.onNodeWithText("ภายหลัง").assertDoesNotExist()
    }

    /**
     * A refused connection must leave updateState reporting no update and show no dialog.
     */
    @Test fun unreachableServerShowsNoDialog() {
        serveUpdate(null)
        launch()
        Thread.sleep(1000)
        compose.onNodeWithText("ภายหลัง").assertDoesNotExist()
        assertFalse(AppUpdateManager.updateState.value.available)
    }

    /**
     * With developer settings enabled, the first launch shows an alert dialog; after
     * ShadowAlertDialog.reset the second launch must show none.
     */
    @Test fun developerOptionsWarnOncePerVersion() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        launch().use { compose.waitForIdle(); assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing) }
        ShadowAlertDialog.reset()
        launch()
        compose.waitForIdle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
