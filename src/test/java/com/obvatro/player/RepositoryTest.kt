/*
 * Checks the data layer: catalog loading and linking in ObvatroRepository, URL rewriting in
 * MediaDelivery, and YouTube search with its retry on HTTP errors. Host.standIn() runs before each
 * test. Track files then come from a loopback HTTP address, as the fileUrl check shows.
 */
package com.obvatro.player

import com.obvatro.player.data.MediaDelivery
import com.obvatro.player.data.ObvatroRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalog and YouTube search, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own repository.
     */
    private val repository = ObvatroRepository()

    @Before
    fun standIn() = Host.standIn()

    @Test
    fun loadsTheCatalogWithAlbumsAndTracksLinkedAndCachesIt() {
        val catalog = repository.loadCatalogBlocking()
        assertEquals(listOf("Dawn Chorus", "Midnight Drive"), catalog.albums.map { it.title })
        // The track without a file is skipped; the rest keep the server's sort_order.
        assertEquals(listOf("Harbor Lines", "Slow Orbit", "First Light", "Night Signal"), catalog.tracks.map { it.name })
        // tracksFor filters by album id and keeps catalog order, here the first and third of the
        // four tracks. albumFor maps a track back to its album.
        val dawn = catalog.tracksFor("pl-dawn")
        assertEquals(listOf("Harbor Lines", "First Light"), dawn.map { it.name })
        assertEquals("Dawn Chorus", catalog.albumFor(dawn[1])?.title)
        assertTrue(dawn[1].lyricsSynced.startsWith("[ti:First Light]"))
        // A track with no lyrics gives an empty string, not null.
        assertEquals("", dawn[0].lyricsSynced)
        // The regex accepts any port on the loopback address.
        assertTrue(dawn[0].fileUrl.matches(Regex("http://127\\.0\\.0\\.1:\\d+/media/harbor-lines\\.wav")))
        // This compares identity, not equality: a second load returns the same object, so the
        // catalog is cached.
        assertTrue(repository.loadCatalogBlocking() === catalog)
    }

    @Test
    fun mediaDeliveryRewritesStorageOriginsOnly() {
        // Storage hosts match regardless of case once spaces are trimmed. The doubled slash
        // collapses and the query and fragment are kept. Audio moves under /music and assets under
        // /assets on the delivery host. Loopback and content URIs come back unchanged.
        assertEquals("https://worker.media.example/music/a/b.mp3?x=1#t", MediaDelivery.url(" https://AUDIO.media.example//a/b.mp3?x=1#t "))
        assertEquals("https://worker.media.example/assets/c.png", MediaDelivery.url("https://assets.media.example/c.png"))
        assertEquals("http://127.0.0.1/x.wav", MediaDelivery.url("http://127.0.0.1/x.wav"))
        assertEquals("content://media/1", MediaDelivery.url("content://media/1"))
    }

    @Test
    fun searchSendsQueryAndModeAndDecodesEntities() = runBlocking {
        val songs = repository.searchYouTube("ocean", "song")
        assertEquals(listOf("yt-v-ocean"), songs.map { it.videoId })
        assertEquals("Ocean Drive & Chill", songs.single().title)
        // The same query in video mode gives a different item, so the mode is sent along with the
        // query.
        assertEquals(listOf("Ocean Drive (Live)"), repository.searchYouTube("ocean", "video").map { it.title })
        assertEquals("Neon \"Night\" Radio", repository.searchYouTube("city lights", "song").single().channel)
        // A playlist result carries its playlistId and also a videoId, and echoes the requested
        // type as mediaType.
        val collections = repository.searchYouTubeCollections("ocean", "playlist")
        assertEquals(listOf("yt-pl-ocean"), collections.map { it.playlistId })
        assertEquals("yt-v-ocean", collections.single().videoId)
        assertEquals("playlist", collections.single().mediaType)
    }

    @Test
    fun anHttpErrorIsRetriedThenReported() = runBlocking {
        val started = System.currentTimeMillis()
        try {
            // A query of only spaces is refused with status 400.
            repository.searchYouTube("   ", "song")
            fail("a refused request must throw")
        } catch (error: IOException) {
            assertTrue(error.message!!.startsWith("HTTP 400: "))
        }
        // Two back-offs (350 ms, then 1 s) show the three attempts.
        assertTrue(System.currentTimeMillis() - started >= 1_350L)
    }
}
