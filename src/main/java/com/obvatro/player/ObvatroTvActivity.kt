package com.obvatro.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

class ObvatroTvActivity : ComponentActivity() {
    private lateinit var preferences: AppPreferences
    private lateinit var playback: PlaybackController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(this)
        // The controller gets the application context, so it does not hold a reference to this
        // activity.
        playback = PlaybackController(applicationContext, preferences)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFF56A23),
                    background = Color(0xFF0D0D0F),
                    onBackground = Color.White,
                    surface = Color(0xFF17171B),
                    onSurface = Color.White
                )
            ) {
                TvApp(playback)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart can run several times for one onCreate, so connect may be called again before
        // disconnect.
        playback.connect()
    }

    override fun onDestroy() {
        playback.disconnect()
        super.onDestroy()
    }
}
