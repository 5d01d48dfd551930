/*
 * Links tracks to albums by matching each track's playlistId to an album id.
 */
package com.obvatro.player.data

data class Catalog(
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
) {
    /**
     * Null if none matches.
     */
    fun albumFor(track: Track): Album? = albums.firstOrNull { it.id == track.playlistId }

    fun tracksFor(albumId: String): List<Track> = tracks
        .filter { it.playlistId == albumId }
        .sortedBy { it.sortOrder }
}
