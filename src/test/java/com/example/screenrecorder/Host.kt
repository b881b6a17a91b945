package com.example.screenrecorder

import android.app.Activity
import android.app.Application
import android.app.Service
import android.media.projection.StubMediaProjection
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the device's part in a Robolectric run: delivers the services that the app starts and
 * stops, and answers the screen-capture consent with the stub projection.
 */
class Host(private val app: Application) {
    /** The running services by class name. */
    val services = mutableMapOf<String, Service>()
    private var startId = 0

    /** Runs the main looper for [ms] of real time, delivering started and stopped services. */
    fun run(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val shadow = shadowOf(app)
            generateSequence { shadow.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get() }
                service.onStartCommand(intent, 0, ++startId)
            }
            generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.onDestroy() }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** Answers [activity]'s pending capture consent, if it asked one; true when it did. */
    fun answerConsent(activity: Activity, ok: Boolean = true): Boolean {
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.component?.className?.contains("MediaProjection") == true || it.intent.action == null } ?: return false
        shadowOf(activity).receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (ok) StubMediaProjection.consentResult() else null)
        return true
    }
}
