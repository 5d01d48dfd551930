/*
 * Immutable value describing one playlist track, its media locations and lyrics.
 */
package com.obvatro.player.data

data class Track(
    val id: String,
    val name: String,
    val fileUrl: String,
    val coverUrl: String,
    val playlistId: String,
    val sortOrder: Int,
    val lyrics: String,
    val createdAt: String,
    val lyricsSynced: String = "",
)
