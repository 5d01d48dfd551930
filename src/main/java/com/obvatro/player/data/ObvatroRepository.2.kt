package com.obvatro.player.data

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

private const val DEFAULT_ABOUT_INTRO =
    "OBVATRO started with a simple idea: one place to organize, explore, and stream AI-generated music."

private const val DEFAULT_ABOUT_MISSION =
    "Make AI-generated music easy to discover and enjoyable to listen to."

private const val DEFAULT_ABOUT_VISION =
    "Grow OBVATRO into a personal music home for AI-created releases."

private const val DEFAULT_ABOUT_DEDICATION =
    "Thanks to everyone supporting the music and the experiment."

/**
 * With no matching album, artist and album title fall back to "OBVATRO".
 */
fun Track.asMediaItem(catalog: Catalog): MediaItem {
    val album = catalog.albumFor(this)
    // The track's cover wins; if blank, the album's cover is used, or empty when there is no
    // album.
    val cover = coverUrl.ifBlank { album?.coverUrl.orEmpty() }.let(MediaDelivery::url)
    val metadata = MediaMetadata.Builder()
        .setTitle(name)
        .setArtist(album?.artist ?: "OBVATRO")
        .setAlbumTitle(album?.title ?: "OBVATRO")
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .apply {
            // A blank cover leaves artwork unset instead of parsing an empty URI.
            if (cover.isNotBlank()) setArtworkUri(Uri.parse(cover))
        }
        .build()
    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(MediaDelivery.url(fileUrl))
        .setMediaMetadata(metadata)
        .build()
}

fun Album.asBrowseItem(): MediaItem {
    val cover = MediaDelivery.url(coverUrl)
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setIsBrowsable(true)
        .setIsPlayable(false)
        .apply {
            if (cover.isNotBlank()) setArtworkUri(Uri.parse(cover))
        }
        .build()
    return MediaItem.Builder()
        .setMediaId("album:$id")
        .setMediaMetadata(metadata)
        .build()
}
