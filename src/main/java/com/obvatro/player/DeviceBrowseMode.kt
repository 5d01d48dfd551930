/*
 * Three ways to browse on-device music: by song, by album or by folder.
 */
package com.obvatro.player

enum class DeviceBrowseMode { SONGS, ALBUMS, FOLDERS }
