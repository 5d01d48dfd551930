package com.obvatro.player

import androidx.media3.common.Player
import com.obvatro.player.data.YouTubeLibraryStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * App start, the phone screen and its tabs, player, settings and cast, and the README's phone
 * launcher: `-Dtest=PhoneScreenTest` prints the screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneScreenTest {
    /**
     * Destroys the service each test bound, so the next test can bind a fresh one.
     */
    @After
    fun release() = Host.release()

    private fun start(): ObvatroActivity {
        Host.bindPlaybackService()
        val activity = Robolectric.buildActivity(ObvatroActivity::class.java).setup().get()
        Host.idleUntil("home") { "Dawn Chorus" in Host.texts(activity) }
        return activity
    }

    @Test
    fun homeListsTheAlbumsAndPlaysATappedTrackWithItsLyrics() {
        assertTrue(RuntimeEnvironment.getApplication() is ObvatroApp)
        // Playback here runs faster than real time: repeating one track holds it still.
        AppPreferences(RuntimeEnvironment.getApplication()).updateDefaultRepeatMode(Player.REPEAT_MODE_ONE)
        val activity = start()
        println("PHONE HOME: ${Host.texts(activity)}")
        assertTrue(Host.texts(activity).containsAll(listOf("Play all", "Shuffle", "Midnight Drive", "Home", "Library", "YouTube")))

        Host.click(activity, "Dawn Chorus")
        Host.idleUntil("album") { "Harbor Lines" in Host.texts(activity) }
        // "First Light" is the album's second track, so the queue holds both tracks and playback
        // starts at index 1.
        Host.click(activity, "First Light")
        val session = Host.controller()
        Host.idleUntil("mini player") { session.mediaItemCount == 2 && "Next" in Host.texts(activity) }
        // Tapping the album's second track plays the album from there.
        assertEquals(1, session.currentMediaItemIndex)
        println("PHONE PLAYING: ${Host.texts(activity)}")

        Host.click(activity, "Back")
        // From the album, tapping the playing title in the mini player opens the full player.
        Host.click(activity, "First Light")
        Host.idleUntil("full player") { "Close" in Host.texts(activity) }
        println("PHONE PLAYER: ${Host.texts(activity)}")
        assertTrue(Host.texts(activity).containsAll(listOf("Wake up to the first light", "Hold the light", "Equalizer", "Sleep timer", "Share")))
        // Paused at 4.5 s, the second line is active and lit up to its third word (halfway through).
        Host.click(activity, "Play pause")
        Host.idleUntil("paused") { !session.playWhenReady }
        // The slider is given milliseconds, so 4 500 lands at 0:04 of the 0:10 track.
        Host.slide(activity, 4_500f)
        Host.idleUntil("seeked") { "0:04 / 0:10" in Host.texts(activity) }
        val line = Host.styled(activity, "Colours on the window pane")!!
        // One span from 0 to 14, the length of "Colours on the". The earlier line has no spans.
        assertEquals(listOf(0 to "Colours on the".length), line.spanStyles.map { it.start to it.end })
        assertTrue(Host.styled(activity, "Wake up to the first light")!!.spanStyles.isEmpty())
        Host.click(activity, "Queue")
        assertTrue(Host.texts(activity).containsAll(listOf("Harbor Lines", "Lyrics")))
        Host.click(activity, "Harbor Lines")
        // Picking the first queue entry moves playback to index 0.
        Host.idleUntil("jump") { session.currentMediaItemIndex == 0 }

        // Cast: no cast session can be had here, and the action says so.
        Host.click(activity, "Cast")
        assertEquals("No cast session is connected", ShadowToast.getTextOfLatestToast())

        // The equalizer and the sleep timer from the player's actions.
        Host.click(activity, "Equalizer")
        Host.click(activity, "Rock")
        assertEquals("Rock", ObvatroEqualizer.selectedPreset(activity))
        assertTrue("Preset: Rock" in Host.texts(activity))
        Host.click(activity, "Done")
        Host.click(activity, "Sleep timer")
        Host.click(activity, "15 min")
        // The countdown text starts with "Pauses in 1" while 15 minutes or a little less remain.
        assertTrue(SleepTimerController.hasActiveTimer() && Host.texts(activity).any { it.startsWith("Pauses in 1") })
        Host.click(activity, "Cancel timer")
        assertTrue(!SleepTimerController.hasActiveTimer() && "No timer set" in Host.texts(activity))
        Host.click(activity, "Done")

        // Share from the player: the clip dialog, then the share task up to the export.
        Host.click(activity, "Share")
        Host.click(activity, "Create video")
        // Waits up to 60 s for any toast other than the cast one, which means the share task has
        // ended somewhere short of the export.
        Host.idleUntil("share failure", 60_000) { ShadowToast.getTextOfLatestToast() != "No cast session is connected" }
        println("PHONE SHARE: ${ShadowToast.getTextOfLatestToast()}")
        // The first rendered frame is kept in the cache under the track's name.
        assertTrue(File(activity.cacheDir, "share/Harbor_Lines-frame-000.png").exists())
        session.release()
    }

    @Test
    fun lyricsOffsetTagShowsEveryLineEarlier() {
        // [offset:+500] brings each line half a second sooner; a start pushed below zero stays at 0.
        val timeline = KaraokeLyrics.parse("[offset:+500]\n[00:00.20]One\n[00:03.00]Two", 10_000L)
        // Here 200 − 500 clamps to 0, and 3 000 − 500 gives 2 500.
        assertEquals(listOf(0L, 2_500L), timeline.cues.map { it.startMs })
    }

    @Test
    fun settingsHubStoresPreferencesAndShowsAbout() {
        val activity = start()
        Host.click(activity, "Settings")
        Host.click(activity, "Preferences")
        println("PHONE PREFERENCES: ${Host.texts(activity)}")
        // Each chip stores its value at once, as the AppPreferences read below shows.
        Host.click(activity, "Light")
        Host.click(activity, "1.25x")
        Host.click(activity, "All")
        Host.click(activity, "Grid")
        val stored = AppPreferences(activity)
        assertEquals(ThemeMode.LIGHT, stored.themeMode)
        assertEquals(1.25f, stored.playbackSpeed)
        assertEquals(Player.REPEAT_MODE_ALL, stored.defaultRepeatMode)
        assertEquals(LibraryViewMode.GRID, stored.libraryViewMode)

        Host.click(activity, "Back")
        Host.click(activity, "About")
        Host.idleUntil("about") { "Mission" in Host.texts(activity) }
        println("PHONE ABOUT: ${Host.texts(activity)}")
        assertTrue(Host.texts(activity).containsAll(listOf("Support the Developer", "Help support OBVATRO development.")))
        // No QR without its address, though showQr defaults to true.
        assertTrue("Support QR code" !in Host.texts(activity))

        Host.click(activity, "Back")
        Host.click(activity, "Back")
        Host.click(activity, "Library")
        Host.idleUntil("library grid") { "Midnight Drive" in Host.texts(activity) }
        // The on-device music entry is absent from the library because that preference was never
        // turned on in this test.
        assertTrue("On-device music" !in Host.texts(activity))
    }

    @Test
    fun youTubeTabSearchesFavoritesAndKeepsLocalPlaylists() {
        val activity = start()
        Host.click(activity, "YouTube")
        // Pressing Search with a blank query leaves no results message.
        Host.click(activity, "Search")
        // A blank query sends nothing.
        assertTrue("No results" !in Host.texts(activity))
        Host.type(activity, "Search YouTube", "ocean")
        Host.click(activity, "Search")
        Host.idleUntil("results") { "Ocean Drive & Chill" in Host.texts(activity) }
        println("PHONE YOUTUBE: ${Host.texts(activity)}")
        // The first Favorite button belongs to the first result.
        Host.click(activity, "Favorite")
        Host.click(activity, "Favorites")
        assertTrue(Host.texts(activity).containsAll(listOf("Ocean Drive & Chill", "Coastal Beats", "Unfavorite")))

        Host.click(activity, "My playlists")
        Host.type(activity, "New playlist", "Road trip")
        Host.click(activity, "Create")
        Host.click(activity, "Songs")
        Host.type(activity, "Search YouTube", "ocean")
        Host.click(activity, "Search")
        Host.idleUntil("results") { "+ Road trip" in Host.texts(activity) }
        // The first add succeeds. The second add of the same video is refused.
        Host.click(activity, "+ Road trip")
        assertTrue("Added to Road trip" in Host.texts(activity))
        Host.click(activity, "+ Road trip")
        assertTrue("Already in Road trip, or it is full" in Host.texts(activity))
        Host.click(activity, "My playlists")
        // The count in the label confirms the one entry added.
        Host.click(activity, "Road trip (1)")
        Host.click(activity, "Remove")
        assertTrue("Ocean Drive & Chill" !in Host.texts(activity))
        Host.click(activity, "Delete")
        // A new store instance reads back the saved state, showing the delete was persisted.
        assertTrue(YouTubeLibraryStore(activity).playlists().isEmpty())
    }
}
