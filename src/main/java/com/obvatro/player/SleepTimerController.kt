package com.obvatro.player

import android.os.Handler
import android.os.Looper

object SleepTimerController {

    private val handler      = Handler(Looper.getMainLooper())
    private var timerRunnable: Runnable? = null

    /** Controller whose [PlaybackController.togglePlay] we call on expiry. */
    private var playback: PlaybackController? = null

    /** Epoch-millis deadline; 0 → no timer. */
    private var deadlineMs = 0L

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Starts (or resets) the sleep-timer to fire after [minutes].
     * Any previously scheduled timer is silently cancelled first.
     * [controller] must be connected while this is active so we can
     * send a pause command on expiry.
     */
    @Synchronized
    fun set(minutes: Int, controller: PlaybackController) {
        // Clears any pending runnable first, so at most one timer is ever scheduled.
        cancelInternal()
        // Clamps to 1–720 minutes (12 hours). For example, 0 becomes 1 minute and 1000 becomes
        // 720.
        val safeMinutes = minutes.coerceIn(1, 720)
        deadlineMs = System.currentTimeMillis() + safeMinutes * 60_000L
        playback   = controller
        val runnable = Runnable {
            // Takes the same object lock as the @Synchronized methods, so expiry cannot interleave
            // with set() or cancel().
            synchronized(this) {
                // Pause only if playback is currently running
                playback?.let {
                    // togglePlay() would resume a paused player, so it is called only while
                    // playing.
                    if (it.uiState.isPlaying) it.togglePlay()
                }
                // Resets the state so hasActiveTimer() reports false once the timer has fired.
                deadlineMs    = 0L
                playback      = null
                timerRunnable = null
            }
        }
        timerRunnable = runnable
        handler.postDelayed(runnable, safeMinutes * 60_000L)
    }

    /** Cancels any active timer. No-op if no timer is running. */
    @Synchronized
    fun cancel() = cancelInternal()

    /**
     * Milliseconds remaining until the timer fires.
     * Returns 0 if no timer is active or it has already fired.
     */
    @Synchronized
    fun remainingMs(): Long = (deadlineMs - System.currentTimeMillis()).coerceAtLeast(0)

    /** True if a timer is scheduled and hasn't fired yet. */
    @Synchronized
    fun hasActiveTimer(): Boolean = remainingMs() > 0

    // ── Internal ──────────────────────────────────────────────────────────

    private fun cancelInternal() {
        // Removes the callback before the reference is dropped; otherwise the posted runnable
        // could still fire.
        timerRunnable?.let { handler.removeCallbacks(it) }
        timerRunnable = null
        playback      = null
        deadlineMs    = 0L
    }
}
