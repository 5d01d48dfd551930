/*
 * Describes one album; Catalog matches its id against each track's playlistId.
 */
package com.obvatro.player.data

data class Album(
    val id: String,
    val slug: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
    val sortOrder: Int,
    val createdAt: String,
)
