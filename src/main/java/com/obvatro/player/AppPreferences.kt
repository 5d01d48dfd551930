/*
 * Holds user settings as Compose observable state, read once from a private SharedPreferences file
 * when the object is built and written back by each update method. Setters are private, so every
 * change goes through an update method, which first sets the state so readers recompose, then
 * queues an asynchronous write with apply(). Values are checked on load and on update, so bad
 * stored data falls back to a default rather than failing.
 */
package com.obvatro.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

class AppPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("obvatro_app_preferences", Context.MODE_PRIVATE)

    /**
     * A stored name that matches no ThemeMode constant makes valueOf throw; runCatching turns that
     * into DARK.
     */
    var themeMode by mutableStateOf(
        runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, ThemeMode.DARK.name).orEmpty()) }.getOrDefault(ThemeMode.DARK)
    )
        private set

    /**
     * Stored speeds outside 0.75–1.5 are clamped on load, so a saved 2.0 reads back as 1.5.
     */
    var playbackSpeed by mutableFloatStateOf(prefs.getFloat(KEY_SPEED, 1f).coerceIn(0.75f, 1.5f))
        private set

    /**
     * Only the three Player repeat constants are accepted; any other stored int loads as
     * REPEAT_MODE_OFF.
     */
    var defaultRepeatMode by mutableIntStateOf(prefs.getInt(KEY_REPEAT, Player.REPEAT_MODE_OFF).takeIf { it in listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE) } ?: Player.REPEAT_MODE_OFF)
        private set

    /**
     * A stored name that matches no LibraryViewMode constant makes valueOf throw, which falls back
     * to LIST.
     */
    var libraryViewMode by mutableStateOf(
        runCatching { LibraryViewMode.valueOf(prefs.getString(KEY_LIBRARY_VIEW, LibraryViewMode.LIST.name).orEmpty()) }.getOrDefault(LibraryViewMode.LIST)
    )
        private set

    var deviceLibraryEnabled by mutableStateOf(prefs.getBoolean(KEY_DEVICE_LIBRARY, false))
        private set

    /** Kept in memory only; not persisted. */
    @Deprecated("Skip interval is not part of the active OBVATRO player UI")
    var skipSeconds by mutableIntStateOf(15)
        private set

    fun updateThemeMode(value: ThemeMode) {
        themeMode = value
        // apply() writes in the background, so the state is already current before the disk write
        // lands.
        prefs.edit().putString(KEY_THEME, value.name).apply()
    }

    fun updatePlaybackSpeed(value: Float) {
        // Clamped before storing, so the saved value always equals the state, e.g. 0.5 is kept and
        // saved as 0.75.
        playbackSpeed = value.coerceIn(0.75f, 1.5f)
        prefs.edit().putFloat(KEY_SPEED, playbackSpeed).apply()
    }

    fun updateDefaultRepeatMode(value: Int) {
        // ALL and ONE are kept; OFF and any unknown int become REPEAT_MODE_OFF, matching the check
        // done on load.
        defaultRepeatMode = value.takeIf { it == Player.REPEAT_MODE_ALL || it == Player.REPEAT_MODE_ONE } ?: Player.REPEAT_MODE_OFF
        prefs.edit().putInt(KEY_REPEAT, defaultRepeatMode).apply()
    }

    fun updateLibraryViewMode(value: LibraryViewMode) {
        libraryViewMode = value
        prefs.edit().putString(KEY_LIBRARY_VIEW, value.name).apply()
    }

    fun updateDeviceLibraryEnabled(value: Boolean) {
        deviceLibraryEnabled = value
        prefs.edit().putBoolean(KEY_DEVICE_LIBRARY, value).apply()
    }

    /** Accepts 10, 15 or 30 seconds; anything else falls back to 15. */
    @Deprecated("Skip interval is not part of the active OBVATRO player UI")
    fun updateSkipSeconds(value: Int) {
        skipSeconds = if (value in setOf(10, 15, 30)) value else 15
    }

    /**
     * Renaming a key orphans values already saved under the old name, which then load as defaults.
     */
    private companion object {
        const val KEY_THEME = "theme_mode"
        const val KEY_SPEED = "playback_speed"
        const val KEY_REPEAT = "default_repeat_mode"
        const val KEY_LIBRARY_VIEW = "library_view_mode"
        const val KEY_DEVICE_LIBRARY = "device_library_enabled"
    }
}
