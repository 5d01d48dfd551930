/*
 * Three theme choices: follow the system, or force light or dark.
 */
package com.obvatro.player

enum class ThemeMode { SYSTEM, LIGHT, DARK }
