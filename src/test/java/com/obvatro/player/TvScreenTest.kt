package com.obvatro.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.media3.common.Player
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The TV screen, and the README's TV launcher: `-Dtest=TvScreenTest` prints what the TV screen shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvScreenTest {
    @After
    fun release() = Host.release()

    @Test
    fun listsTheStandInAlbumsAndPlaysTheCatalogByTitle() {
        // Playback runs faster than real time here: repeating one track holds it still.
        AppPreferences(RuntimeEnvironment.getApplication()).updateDefaultRepeatMode(Player.REPEAT_MODE_ONE)
        Host.bindPlaybackService()
        val activity = Robolectric.buildActivity(ObvatroTvActivity::class.java).setup().get()
        Host.idleUntil("albums") { "Dawn Chorus" in Host.texts(activity) }
        println("TV SCREEN: ${Host.texts(activity)}")
        assertTrue(Host.texts(activity).containsAll(listOf("Dawn Chorus", "Midnight Drive", "Play", "Shuffle")))

        Host.click(activity, "Play")
        Host.idleUntil("now playing") { "Prev" in Host.texts(activity) }
        println("TV SCREEN AFTER PLAY: ${Host.texts(activity)}")
        val session = Host.controller()
        val queue = (0 until session.mediaItemCount).map { session.getMediaItemAt(it).mediaMetadata.title.toString() }
        // Sorted by title: First Light leads although Harbor Lines comes first in the catalog.
        assertEquals(listOf("First Light", "Harbor Lines", "Night Signal", "Slow Orbit"), queue)
        assertTrue(Host.texts(activity).contains(session.mediaMetadata.title.toString()))

        Host.click(activity, "Dawn Chorus")
        Host.idleUntil("album screen") { "Harbor Lines" in Host.texts(activity) && "<" in Host.texts(activity) }
        Host.click(activity, "First Light")
        Host.idleUntil("album queue") { session.mediaItemCount == 2 }
        assertEquals("First Light", session.getMediaItemAt(session.currentMediaItemIndex).mediaMetadata.title.toString())
        session.release()
    }
}
