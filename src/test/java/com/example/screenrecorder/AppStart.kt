package com.example.screenrecorder

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.service.ScreenRecordService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command: `mvn -B -q test -Dtest=AppStart` opens MainActivity as the launcher does,
 * under Robolectric, and prints what the screen shows. Options (-D):
 * zrec.action, the launch intent's action (e.g. com.example.screenrecorder.action.OPEN_SETTINGS);
 * zrec.press, texts of controls to press in turn, split by "|"; a capture consent is answered yes;
 * zrec.seconds, seconds the app runs after each press (default 2);
 * zrec.update.url, the update document's address (see stubs/update-server).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS)
        val host = Host(app)
        val seconds = System.getProperty("zrec.seconds", "2").toLong()
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).setAction(System.getProperty("zrec.action", Intent.ACTION_MAIN)))
        /** Runs the app for [ms], moving the Compose clock with the looper so that delayed effects run. */
        fun wait(ms: Long) = repeat((ms / 100).toInt()) { host.run(100); compose.mainClock.advanceTimeBy(100) }
        wait(1000)
        for (text in System.getProperty("zrec.press", "").split("|").filter { it.isNotEmpty() }) {
            println("> press $text")
            compose.onAllNodesWithText(text)[0].performClick()
            wait(200)
            scenario.onActivity { host.answerConsent(it) }
            wait(seconds * 1000)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            println(generateSequence(listOf(root)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString(" | "))
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: ${shadowOf(it).title}: ${shadowOf(it).message}") }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("state: ${ScreenRecordService.recordingState.value}")
        listOf("Recordings", "Screenshots").forEach { dir ->
            File(app.getExternalFilesDir(null), dir).listFiles()?.forEach { println("$dir/${it.name} ${it.length()} bytes") }
        }
    }
}
