/*
 * Holds one YouTube result whose video and playlist ids are both nullable.
 */
package com.obvatro.player.data

data class YouTubeItem(
    val videoId: String?,
    val playlistId: String?,
    val title: String,
    val channel: String,
    val thumbnail: String,
    val mediaType: String,
)
