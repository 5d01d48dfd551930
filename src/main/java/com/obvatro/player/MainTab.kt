/*
 * Lists the three top-level tabs of the main screen.
 */
package com.obvatro.player

enum class MainTab { Home, Library, YouTube }
