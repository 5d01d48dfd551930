/*
 * Setter-style aliases that pass straight to AppPreferences' update methods, so each keeps the
 * same clamping, fallbacks and persistence.
 */
package com.obvatro.player

fun AppPreferences.setThemeMode(value: ThemeMode) = updateThemeMode(value)

fun AppPreferences.setPlaybackSpeed(value: Float) = updatePlaybackSpeed(value)

fun AppPreferences.setDefaultRepeatMode(value: Int) = updateDefaultRepeatMode(value)

fun AppPreferences.setLibraryViewMode(value: LibraryViewMode) = updateLibraryViewMode(value)

fun AppPreferences.setDeviceLibraryEnabled(value: Boolean) = updateDeviceLibraryEnabled(value)

/**
 * Suppression is needed because it calls the deprecated updateSkipSeconds.
 */
@Suppress("DEPRECATION")
@Deprecated("Skip interval is not part of the active OBVATRO player UI")
fun AppPreferences.setSkipSeconds(value: Int) = updateSkipSeconds(value)
