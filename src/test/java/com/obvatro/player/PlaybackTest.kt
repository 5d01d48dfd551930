/*
 * Drives PlaybackController, the sleep timer and the media browse tree against the running
 * PlaybackService session under Robolectric. Each flow binds the service through Host first. It
 * then waits with Host.idleUntil, which takes a label and a condition, rather than fixed sleeps,
 * so asynchronous session results can arrive. connected() builds a controller from preferences
 * written just before it, and the first test checks those values on the session that
 * Host.controller() exposes. After each test the sleep timer is cancelled before Host.release()
 * runs.
 */
package com.obvatro.player

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.obvatro.player.data.ObvatroRepository
import com.obvatro.player.playback.PlaybackService
import java.time.Duration
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Playback, media browse and the sleep timer, over the real session of PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * A getter, so each use asks Robolectric for the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun release() {
        // SleepTimerController is reached through its type, not an instance, so a timer from a
        // test that stops before the timer fires would otherwise survive into later tests.
        SleepTimerController.cancel()
        Host.release()
    }

    private fun <T> ListenableFuture<T>.await(): T {
        // get() is called only once the future reports done, so it returns at once instead of
        // blocking the test thread while the paused main looper, which completes the future,
        // stands still.
        Host.idleUntil("future") { isDone }
        return get()
    }

    /**
     * Reads the controller's private field named controller by reflection, and non-null counts as
     * connected. If that field is renamed, getDeclaredField throws NoSuchFieldException, and every
     * check that uses this fails.
     */
    private val PlaybackController.isConnected: Boolean
        get() = javaClass.getDeclaredField("controller").apply { isAccessible = true }.get(this) != null

    private fun connected(repeat: Int, speed: Float = 1f): PlaybackController {
        // The preferences are written before the controller is built and are handed to it, so this
        // repeat mode and speed are what the session must show once play() starts a queue.
        val preferences = AppPreferences(app).apply {
            updateDefaultRepeatMode(repeat)
            updatePlaybackSpeed(speed)
        }
        Host.bindPlaybackService()
        val playback = PlaybackController(app, preferences)
        playback.connect()
        // A second connect() before the first one finishes must still leave one working
        // connection; the idle below waits until the field is set.
        playback.connect()
        Host.idleUntil("connected") { playback.isConnected }
        return playback
    }

    @Test
    fun playQueuesTracksWithThePreferencesAndTheTransportMoves() {
        // Playback runs faster than real time here: repeating one track holds it still.
        val playback = connected(Player.REPEAT_MODE_ONE, speed = 1.25f)
        val catalog = ObvatroRepository().loadCatalogBlocking()
        val session = Host.controller()
        // shuffle = true turns on the player's shuffle mode, but the UI queue keeps the catalog's
        // order, as the assertion below checks.
        playback.play(catalog, catalog.tracks, shuffle = true)
        // The title check also waits for the controller's UI state to catch up, not only for the
        // session's item count.
        Host.idleUntil("shuffled queue") { session.mediaItemCount == 4 && playback.uiState.title.isNotBlank() }
        assertTrue(session.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_ONE, session.repeatMode)
        assertEquals(1.25f, session.playbackParameters.speed)
        assertEquals(catalog.tracks.map { it.name }, playback.uiState.queue.map { it.title })

        // Leaving shuffle at its default turns shuffle mode off again. startIndex 1 picks the
        // second catalog track, Slow Orbit, and next() then moves to index 2, First Light.
        playback.play(catalog, catalog.tracks, startIndex = 1)
        Host.idleUntil("second track, in order") { !session.shuffleModeEnabled && playback.uiState.title == "Slow Orbit" }
        assertEquals("Slow Orbit", playback.uiState.track?.name)
        playback.next()
        Host.idleUntil("next") { playback.uiState.title == "First Light" }
        playback.togglePlayPause()
        Host.idleUntil("paused") { !session.playWhenReady && !playback.uiState.isPlaying }
        // Only the session's playWhenReady is awaited here, not the UI flag.
        playback.togglePlay()
        Host.idleUntil("playing") { session.playWhenReady }
        // Index 3 is the last of the four tracks, Night Signal.
        playback.skipToQueueItem(3)
        Host.idleUntil("jump") { playback.uiState.title == "Night Signal" }
        // The check right after disconnect() needs no idle, so the field is cleared within the
        // call. The Host controller is released on its own.
        playback.disconnect()
        assertFalse(playback.isConnected)
        session.release()
    }

    @Test
    fun sleepTimerPausesAPlayingControllerAndLeavesAPausedOneAlone() {
        val playback = connected(Player.REPEAT_MODE_ONE)
        val catalog = ObvatroRepository().loadCatalogBlocking()
        playback.play(catalog, catalog.tracks)
        Host.idleUntil("playing") { playback.uiState.isPlaying }
        // Moving the main looper clock on by 61 seconds is enough for set(1, playback) to fire.
        // The timer then pauses playback and no longer reports itself active.
        SleepTimerController.set(1, playback)
        assertTrue(SleepTimerController.hasActiveTimer())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Host.idleUntil("paused by the timer") { !playback.uiState.isPlaying }
        assertFalse(SleepTimerController.hasActiveTimer())

        // The controller is already paused now, so when this timer fires it must not start
        // playback again.
        SleepTimerController.set(1, playback)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Runs whatever the timer posted before the state is read.
        Host.idle()
        assertFalse(playback.uiState.isPlaying)
    }

    @Test
    fun browseTreeListsCatalogAlbumsAndTracksInPagesAndResolvesIds() {
        Host.bindPlaybackService()
        // The MediaBrowser reaches the same service by component name, as an outside browsing
        // client does.
        val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync().await()
        val root = browser.getLibraryRoot(null).await().value!!
        // Children are fetched by page index and page size, and page 0 of size 10 holds every
        // entry here.
        val sources = browser.getChildren(root.mediaId, 0, 10, null).await().value!!
        // The device library is off, so only the catalog is offered.
        assertEquals(listOf("OBVATRO Catalog"), sources.map { it.mediaMetadata.title.toString() })
        assertEquals("2 albums · 4 songs", sources[0].mediaMetadata.subtitle.toString())
        val albums = browser.getChildren(sources[0].mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Dawn Chorus", "Midnight Drive"), albums.map { it.mediaMetadata.title.toString() })
        // Page 1 of size 1 starts at offset 1, the second album. Page 5 starts at offset 5, past
        // both albums, and gives an empty list rather than an error.
        assertEquals(listOf("Midnight Drive"), browser.getChildren(sources[0].mediaId, 1, 1, null).await().value!!.map { it.mediaMetadata.title.toString() })
        assertEquals(0, browser.getChildren(sources[0].mediaId, 5, 1, null).await().value!!.size)
        val tracks = browser.getChildren(albums[0].mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Harbor Lines", "First Light"), tracks.map { it.mediaMetadata.title.toString() })
        assertTrue(tracks.all { it.mediaMetadata.isPlayable == true })
        // Albums resolve by an id with the album: prefix and tracks by their bare id. An unknown
        // id gives a result code other than 0, which is the success code of LibraryResult.
        assertEquals("Midnight Drive", browser.getItem("album:pl-midnight").await().value!!.mediaMetadata.title.toString())
        assertEquals("First Light", browser.getItem("tr-first-light").await().value!!.mediaMetadata.title.toString())
        assertEquals(false, browser.getItem("tr-missing").await().resultCode == 0)

        // A bare id, as Android Auto sends it, becomes the playable track.
        browser.setMediaItem(MediaItem.Builder().setMediaId("tr-harbor-lines").build())
        Host.idleUntil("resolved item") { browser.mediaMetadata.title?.toString() == "Harbor Lines" }
        assertEquals("Dawn Chorus", browser.mediaMetadata.albumTitle.toString())
        browser.release()
    }
}
