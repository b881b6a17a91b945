/*
 * Opens a link in a Custom Tab (or a plain browser if that fails) and credits the user when the
 * app resumes after they have stayed away long enough. openSmartLink records which action launched
 * the link and when. handleAppResume, called from onResume, uses that pending launch once and
 * either advances the Replay unlock step or raises the stored coffee count. The UI reads the
 * results through StateFlows, and enforceReplayGate applies the lock to a RecordingConfig. Only
 * the coffee count is saved to disk, so Replay starts locked again in each new process.
 */
package com.example.screenrecorder.monetization

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ตัวจัดการ Monetag Smartlink
 * เปิดลิงก์ผ่าน Custom Tabs แล้วนับผลเมื่อผู้ใช้กลับเข้าแอปหลังอยู่ในหน้าลิงก์นานพอ
 */
object MonetagSessionManager {
    private const val TAG = "MonetagSessionManager"
    private const val PREFS_NAME = "monetag_prefs"
    private const val KEY_COFFEE_COUNT = "coffee_cups_count"

    // 💡 URL ของ Smartlink
    const val SMARTLINK_GOLDEN_URL = "https://uplcm.com/4/YOUR_SMARTLINK_ID"

    // 💡 ระยะเวลาขั้นต่ำที่ผู้ใช้ต้องอยู่ในหน้าลิงก์ก่อนกลับเข้าแอป (3.5 วินาที)
    private const val MIN_DWELL_TIME_MS = 3500L

    // 💡 เวลาคูลดาวน์ระหว่างการกดสนับสนุนกาแฟแต่ละครั้ง (8 วินาที)
    private const val COFFEE_COOLDOWN_MS = 8000L

    // 💡 จำนวนครั้งที่ต้องเปิดลิงก์เพื่อปลดล็อก Replay
    const val REQUIRED_REPLAY_STEPS = 2

    // ==========================================
    // 🔱 1. สถานะสำหรับหน้า UI (StateFlows)
    // ==========================================
    private val _replayUnlockStep = MutableStateFlow(0)
    /**
     * Counts qualifying returns for REPLAY_UNLOCK. handleAppResume does not cap it, so it can go
     * past REQUIRED_REPLAY_STEPS.
     */
    val replayUnlockStep: StateFlow<Int> = _replayUnlockStep.asStateFlow()

    private val _isReplayUnlocked = MutableStateFlow(false) // เริ่มต้นเป็นล็อก
    val isReplayUnlocked: StateFlow<Boolean> = _isReplayUnlocked.asStateFlow()

    /**
     * Stays 0 until init runs. A coffee credit before init would count up from 0 and overwrite the
     * saved total.
     */
    private val _coffeeCount = MutableStateFlow(0)
    val coffeeCount: StateFlow<Int> = _coffeeCount.asStateFlow()

    private val _isCoffeeOnCooldown = MutableStateFlow(false)
    val isCoffeeOnCooldown: StateFlow<Boolean> = _isCoffeeOnCooldown.asStateFlow()

    // เก็บสถานะสั่งเปิดเบราว์เซอร์ค้างไว้
    private var lastAdLaunchType: AdActionType? = null
    /**
     * Uses elapsedRealtime, so changing the wall clock cannot stretch or shrink the measured dwell
     * time.
     */
    private var lastAdLaunchTime: Long = 0L
    /**
     * Starts at 0, so the first press passes the cooldown check once the device has been up for at
     * least 8 seconds.
     */
    private var lastCoffeeClickTime: Long = 0L

    enum class AdActionType { REPLAY_UNLOCK, COFFEE_SUPPORT }

    /**
     * โหลดจำนวนกาแฟสะสมจาก SharedPreferences
     */
    fun init(context: Context) {
        // Only the coffee count is loaded from storage. The Replay flows keep their in-memory
        // defaults.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _coffeeCount.value = prefs.getInt(KEY_COFFEE_COUNT, 0)
        Log.i(TAG, "MonetagSessionManager เริ่มต้นระบบ: กาแฟสะสม=${_coffeeCount.value} แก้ว, ปลดล็อก Replay=${_isReplayUnlocked.value}")
    }

    // ==========================================
    // 🔱 2. เปิด Smartlink (Custom Tabs)
    // ==========================================

    /**
     * เปิด Smartlink ด้วย Custom Tabs หรือเบราว์เซอร์ปกติ คืน true เมื่อเปิดได้
     */
    fun openSmartLink(context: Context, type: AdActionType): Boolean {
        // 💡 กันการกดสนับสนุนกาแฟซ้ำระหว่างคูลดาวน์
        if (type == AdActionType.COFFEE_SUPPORT) {
            val now = SystemClock.elapsedRealtime()
            // Worked example: a press 2,500 ms after the last one leaves 5,500 ms. Integer
            // division gives 5, plus 1, so the toast shows 6 seconds. With 1 ms left it shows 1,
            // never 0.
            if (now - lastCoffeeClickTime < COFFEE_COOLDOWN_MS) {
                Toast.makeText(
                    context,
                    context.getString(R.string.monetag_cooldown_toast, (COFFEE_COOLDOWN_MS - (now - lastCoffeeClickTime)) / 1000 + 1),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
            // This is stamped before either launch is tried, so a launch that fails still starts
            // the cooldown.
            lastCoffeeClickTime = now
        }

        // 💡 บันทึกเวลาและประเภทก่อนเปิด เพื่อนับเวลาเมื่อกลับเข้าแอป
        lastAdLaunchTime = SystemClock.elapsedRealtime()
        lastAdLaunchType = type

        try {
            // 1. ลองเปิดด้วย Chrome Custom Tabs
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity,
            // such as an application context.
            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            customTabsIntent.launchUrl(context, Uri.parse(SMARTLINK_GOLDEN_URL))
            
            Log.i(TAG, "เปิด Chrome Custom Tabs ไปยัง: $SMARTLINK_GOLDEN_URL (ประเภท=$type)")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "เปิด Custom Tabs ไม่สำเร็จ ลองเปิดด้วยเบราว์เซอร์ปกติ: ${e.message}")
            // 2. ถ้าไม่สำเร็จ เปิดด้วยเบราว์เซอร์ปกติของเครื่องแทน
            try {
                // The fallback uses an ACTION_VIEW intent with the same URL, so any installed
                // browser can handle it.
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(SMARTLINK_GOLDEN_URL))
                fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(fallbackIntent)
                return true
            } catch (fbEx: Exception) {
                Log.e(TAG, "เปิดเบราว์เซอร์ไม่สำเร็จ: ${fbEx.message}")
                Toast.makeText(context, context.getString(R.string.monetag_browser_error), Toast.LENGTH_SHORT).show()
                return false
            }
        }
    }

    /**
     * เรียกเมื่อกลับเข้าแอป (onResume) เพื่อตรวจเวลาที่อยู่ในหน้าลิงก์ (Dwell Time)
     */
    fun handleAppResume(context: Context) {
        val type = lastAdLaunchType ?: return // ถ้าไม่ได้เปิดลิงก์ไว้ ไม่ต้องทำอะไร
        // Time from the last launch to this resume, in elapsed-realtime milliseconds.
        val dwellTime = SystemClock.elapsedRealtime() - lastAdLaunchTime
        // The pending launch is cleared before the dwell check, so a visit that was too short is
        // used up and not checked again on the next resume. Each launch is credited at most once.
        lastAdLaunchType = null // เคลียร์สถานะหลัง resume

        Log.i(TAG, "ผู้ใช้กลับเข้าแอป: ใช้เวลาไป ${dwellTime} ms (ประเภท=$type)")

        // 💡 ไม่นับถ้ากลับมาเร็วกว่าเวลาขั้นต่ำ
        if (dwellTime < MIN_DWELL_TIME_MS) {
            Log.w(TAG, "เวลาเปิดหน้าน้อยเกินไป (${dwellTime} ms < ${MIN_DWELL_TIME_MS} ms) ไม่นับแต้ม")
            Toast.makeText(
                context,
                context.getString(R.string.monetag_dwell_too_short),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // 🔱 ผ่านเวลาขั้นต่ำแล้ว บันทึกผลตามประเภท
        when (type) {
            AdActionType.REPLAY_UNLOCK -> {
                val currentStep = _replayUnlockStep.value
                // Worked example: from step 0, the first credited return gives 1 and shows the "1
                // of 2" step toast. The second return gives 2 and unlocks Replay.
                val nextStep = currentStep + 1
                _replayUnlockStep.value = nextStep
                Log.i(TAG, "ความคืบหน้าปลดล็อก Replay: $currentStep -> $nextStep / $REQUIRED_REPLAY_STEPS")

                // Because the check uses >=, any further credited returns raise the step again and
                // show the unlocked toast again.
                if (nextStep >= REQUIRED_REPLAY_STEPS) {
                    _isReplayUnlocked.value = true
                    Toast.makeText(
                        context,
                        context.getString(R.string.monetag_replay_unlocked_toast),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.monetag_replay_step_toast, nextStep, REQUIRED_REPLAY_STEPS),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            AdActionType.COFFEE_SUPPORT -> {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The flow is updated right away. apply() writes the preference asynchronously, so
                // the UI does not wait for the disk.
                val newCount = _coffeeCount.value + 1
                _coffeeCount.value = newCount
                prefs.edit().putInt(KEY_COFFEE_COUNT, newCount).apply()
                Log.i(TAG, "เลี้ยงกาแฟสำเร็จ! รวมสะสม=$newCount แก้ว")
                Toast.makeText(
                    context,
                    context.getString(R.string.monetag_coffee_success_toast, newCount),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // ==========================================
    // 🔱 3. จัดการสถานะปลดล็อก Replay
    // ==========================================

    /** ปลดล็อก Replay ทันที */
    fun forceUnlockReplay() {
        // Setting the step to the required count keeps the progress value consistent with the
        // unlocked flag.
        _replayUnlockStep.value = REQUIRED_REPLAY_STEPS
        _isReplayUnlocked.value = true
    }

    /** รีเซ็ตล็อก Replay ให้กลับเป็น 0 */
    fun resetReplayLock() {
        _replayUnlockStep.value = 0
        _isReplayUnlocked.value = false
        // Only a pending Replay launch is dropped. A pending coffee launch survives the reset and
        // can still be credited on resume.
        if (lastAdLaunchType == AdActionType.REPLAY_UNLOCK) {
            lastAdLaunchType = null
            lastAdLaunchTime = 0L
        }
        Log.i(TAG, "รีเซ็ตสถานะปลดล็อก Instant Replay กลับเป็นล็อกแล้ว")
    }

    /**
     * ปิด Replay Buffer ในค่าตั้งค่า ถ้ายังไม่ได้ปลดล็อก Replay
     */
    fun enforceReplayGate(config: RecordingConfig): RecordingConfig {
        // When locked, a copy with the replay buffer disabled is returned and the caller's config
        // is left unchanged. When unlocked, or when the buffer is already off, the same instance
        // is returned.
        return if (!_isReplayUnlocked.value && config.isReplayBufferEnabled) {
            config.copy(isReplayBufferEnabled = false)
        } else {
            config
        }
    }
}
