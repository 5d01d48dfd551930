/*
 * Hosts the player screen: onCreate builds the preferences and a playback controller, then
 * composes ObvatroApp under a light or dark Material theme picked from preferences.themeMode,
 * where SYSTEM follows the device setting. The controller connects on every onStart and
 * disconnects in onDestroy unless SleepTimerController still has a pending timer.
 */
package com.obvatro.player

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat

class ObvatroActivity : ComponentActivity() {

    private lateinit var playback: PlaybackController
    private lateinit var preferences: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, which is why their icon contrast is set below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        preferences = AppPreferences(this)
        // Application context keeps the controller from referencing this activity.
        playback    = PlaybackController(applicationContext, preferences)
        setContent {
            val systemDark = isSystemInDarkTheme()
            val isDark = when (preferences.themeMode) {
                ThemeMode.SYSTEM -> systemDark
                ThemeMode.LIGHT  -> false
                ThemeMode.DARK   -> true
            }
            // Runs after each successful composition, so bar icons follow theme changes; light
            // bars give dark icons on the light theme.
            SideEffect {
                val insets = WindowCompat.getInsetsController(window, window.decorView)
                insets.isAppearanceLightStatusBars = !isDark
                insets.isAppearanceLightNavigationBars = !isDark
            }
            MaterialTheme(colorScheme = if (isDark) ObvatroDarkColors else ObvatroLightColors) {
                ObvatroApp(playback, preferences)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        playback.connect()
    }

    override fun onDestroy() {
        // Leave the controller connected while a sleep timer is pending;
        // the timer calls togglePlay() on it when it fires.
        if (!SleepTimerController.hasActiveTimer()) {
            playback.disconnect()
        }
        super.onDestroy()
    }
}
