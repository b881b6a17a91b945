package com.example.screenrecorder

import android.app.Activity
import android.content.Intent
import android.media.projection.StubMediaProjection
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
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val recordings get() = File(app.getExternalFilesDir(null), "Recordings").apply { mkdirs() }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    @Test fun openAppAppliesSavedLanguageAndStartsOnRecordTab() {
        AppPreferences.saveConfig(app, RecordingConfig(themeMode = ThemeMode.DARK, languageCode = "en"))
        launch().onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        compose.onNodeWithText("เริ่มบันทึก").assertExists()
        Locale.setDefault(Locale.US)
    }

    @Test fun libraryListsNewestFirstAndDeleteOfMissingFileFails() {
        File(recordings, "old.mp4").apply { writeText("a"); setLastModified(1_000_000) }
        val newest = File(recordings, "new.mp4").apply { writeText("b"); setLastModified(2_000_000) }
        launch()
        val names = compose.onAllNodesWithText(".mp4", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("new.mp4", "old.mp4"), names)
        newest.delete()
        compose.onAllNodesWithText("ลบ")[0].performClick()
        assertEquals("ไม่สามารถลบไฟล์ได้", ShadowToast.getTextOfLatestToast())
    }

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
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("text/plain", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test fun recordThenStopSavesMp4AndListsIt() {
        AppPreferences.saveConfig(app, RecordingConfig(audioSource = AudioSource.MIC, countdownSec = 0, width = 720, height = 1280, useDeviceResolution = false))
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launch()
        compose.onNodeWithText("เริ่มบันทึก").performClick()
        scenario.onActivity { activity ->
            val consent = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.component?.className?.contains("MediaProjection") == true || it.intent.action == null }
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, StubMediaProjection.consentResult())
        }
        val start = shadowOf(app).nextStartedService
        assertEquals(ScreenRecordService.ACTION_START, start.action)
        val service = Robolectric.buildService(ScreenRecordService::class.java, start).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(RecordingState.RECORDING, ScreenRecordService.recordingState.value)
        Thread.sleep(500)
        service.onStartCommand(Intent(ScreenRecordService.ACTION_STOP), 0, 2)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(RecordingState.IDLE, ScreenRecordService.recordingState.value)
        val file = recordings.listFiles()!!.single()
        assertTrue(file.name.endsWith(".mp4") && file.length() > 0)
        compose.waitUntil(5000) { compose.onAllNodesWithText(file.name).fetchSemanticsNodes().isNotEmpty() }
    }
}
