/*
 * Holds one queue entry's media id, title, artist and artwork URL, compared by value as a data
 * class.
 */
package com.obvatro.player

data class QueueUiItem(
    val mediaId: String,
    val title: String,
    val artist: String,
    val artworkUrl: String,
)
