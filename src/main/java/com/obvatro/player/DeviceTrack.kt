/*
 * Holds one audio track's metadata as an immutable value; as a data class, two tracks with equal
 * fields compare equal, and copy() gives changed variants.
 */
package com.obvatro.player

import android.net.Uri

/**
 * Only artworkUri may be null; every other field is required.
 */
data class DeviceTrack(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val albumId: Long,
    val folder: String,
    val durationMs: Long,
    val trackNumber: Int,
    val year: Int,
    val mimeType: String,
    val sizeBytes: Long,
    val composer: String,
    val dateAddedSeconds: Long,
    val dateModifiedSeconds: Long,
    val contentUri: Uri,
    val artworkUri: Uri?,
    val inLibrary: Boolean,
    val caption: String,
    val lyrics: String,
)
