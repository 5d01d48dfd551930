/*
 * Lists three pages (root, preferences and about), visible only within this module as an internal
 * enum.
 */
package com.obvatro.player

internal enum class SettingsHubPage {
    ROOT,
    PREFERENCES,
    ABOUT,
}
