/*
 * Checks YouTubeLibraryStore, which keeps favorite items and named playlists of YouTube items.
 * Each assertion that opens a new store on the same application shows a change is already stored,
 * not only held in the first object. Items are matched by their ids, not by title.
 */
package com.obvatro.player

import com.obvatro.player.data.YouTubeItem
import com.obvatro.player.data.YouTubeLibraryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** YouTube favorites and local playlists, kept across stores. */
@RunWith(RobolectricTestRunner::class)
class YouTubeLibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Two videos and one playlist. The playlist item has no video id, which keeps it out of
     * playlists.
     */
    private val song = YouTubeItem("v1", null, "Ocean Drive", "Coastal Beats", "", "song")
    private val other = YouTubeItem("v2", null, "City Lights", "Neon", "", "song")
    private val collection = YouTubeItem(null, "p1", "Ocean Mix", "Coastal Beats", "", "playlist")

    @Test
    fun favoritesToggleAndSurviveANewStore() {
        val store = YouTubeLibraryStore(app)
        assertTrue(store.toggleFavorite(song))
        assertTrue(store.toggleFavorite(collection))
        val again = YouTubeLibraryStore(app)
        // The newest favorite comes first: the collection, added second, leads.
        assertEquals(listOf("Ocean Mix", "Ocean Drive"), again.favorites().map { it.title })
        // A copy with another title still counts, since the match is by id.
        assertTrue(again.isFavorite(song.copy(title = "renamed")))
        assertFalse(again.toggleFavorite(song))
        assertFalse(YouTubeLibraryStore(app).isFavorite(song))
        // An item with neither a video id nor a playlist id cannot be favorited.
        assertFalse(again.toggleFavorite(YouTubeItem(null, null, "no id", "", "", "song")))
    }

    @Test
    fun playlistsFollowTheirRules() {
        val store = YouTubeLibraryStore(app)
        assertNull(store.createPlaylist("   "))
        // Names are trimmed and inner runs of spaces shrink to one; a blank name creates nothing.
        val road = store.createPlaylist("  Road   trip ")!!
        assertEquals("Road trip", road.name)
        assertTrue(store.addToPlaylist(road.id, song))
        // Duplicates are found by videoId, so a retitled copy is refused. Items without a video id
        // and unknown playlist ids are refused too.
        assertFalse(store.addToPlaylist(road.id, song.copy(title = "same video")))
        assertFalse(store.addToPlaylist(road.id, collection))
        assertFalse(store.addToPlaylist("unknown", other))
        assertTrue(store.addToPlaylist(road.id, other))
        assertEquals(listOf("v1", "v2"), YouTubeLibraryStore(app).playlists().single().items.map { it.videoId })
        assertTrue(store.removeFromPlaylist(road.id, "v1"))
        // Removing the same video twice returns false the second time, as does deleting an unknown
        // playlist.
        assertFalse(store.removeFromPlaylist(road.id, "v1"))
        assertFalse(store.deletePlaylist("unknown"))
        assertTrue(store.deletePlaylist(road.id))
        assertTrue(YouTubeLibraryStore(app).playlists().isEmpty())
    }
}
