/*
 * A named list of YouTube items, keyed by an id.
 */
package com.obvatro.player.data

data class YouTubeLocalPlaylist(
    val id: String,
    val name: String,
    val items: List<YouTubeItem>
)
