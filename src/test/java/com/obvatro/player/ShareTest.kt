/*
 * Exercises ShareMediaGenerator, which builds a share video for a track from its cover, a copy of
 * its audio and one image frame per lyric section. The first test runs the whole share task from a
 * real activity. It checks the files left in cacheDir/share, then the failure path when encoding
 * cannot run. The second test calls the frame builder directly with a parsed lyric timeline. It
 * checks each frame's display time and the progress callbacks, and reads a WAV file's duration.
 */
package com.obvatro.player

import com.obvatro.player.data.ObvatroRepository
import java.io.File
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The share video's inputs and frames for a stand-in track, and what the user sees when it fails. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @After
    fun release() = Host.release()

    @Test
    fun preparesCoverAudioAndFramesThenReportsTheExportFailure() {
        Host.bindPlaybackService()
        val catalog = ObvatroRepository().loadCatalogBlocking()
        val track = catalog.tracks.first { it.name == "First Light" }
        val activity = Robolectric.buildActivity(ObvatroActivity::class.java).setup().get()
        // ShareSelection(0L, 30_000L) asks for a clip longer than the 10 s song. The returned Job
        // runs in MainScope and is awaited by idling until it completes.
        val job = ShareMediaGenerator.share(activity, MainScope(), track, catalog.albumFor(track)!!.coverUrl, ShareMediaGenerator.ShareSelection(0L, 30_000L), catalog.albumFor(track))
        Host.idleUntil("share task", 60_000) { job.isCompleted }
        val dir = File(activity.cacheDir, "share")
        // Prints the share files and the latest toast to the test output.
        println("SHARE FILES: ${dir.list()?.sorted()} TOAST: ${ShadowToast.getTextOfLatestToast()}")
        assertTrue(File(dir, "First_Light-cover.png").length() > 0)
        // The audio file is a byte-for-byte copy of the source WAV, so both lengths match.
        assertEquals(File("stubs/media/first-light.wav").length(), File(dir, "First_Light-audio").length())
        // One frame from the clip's start and one at each later cue, the clip cut at the song's 10 s.
        assertEquals(5, dir.list()!!.count { it.startsWith("First_Light-frame-") })
        // The platform's encoders are a device Robolectric lacks: the export fails, the dialog goes and the error shows.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
    }

    @Test
    fun framesFollowTheLyricCuesAndLastTheClip() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "frames").apply { mkdirs() }
        val cover = File(dir, "cover.png").apply { writeBytes(File("stubs/media/dawn-cover.png").readBytes()) }
        // Cues fall at 0.5, 3, 6 and 8.5 s in a 10 s song.
        val timeline = KaraokeLyrics.parse("[00:00.50]one\n[00:03.00]two three\n[00:06.00]four\n[00:08.50]five", 10_000L)
        val progress = mutableListOf<Pair<Int, Int>>()
        // The clip runs from 2 s to 9 s. Its first frame lasts until the 3 s cue, 1000 ms. Then 3
        // to 6 s gives 3000, 6 to 8.5 s gives 2500, and 8.5 s to the 9 s end gives 500, 7000 ms in
        // all.
        val frames = ShareMediaGenerator.buildVisualFrames(dir, "t", cover, "Title", timeline, 2_000L, 9_000L, 10_000L) { current, total -> progress += current to total }
        assertEquals(listOf(1_000L, 3_000L, 2_500L, 500L), frames.map { it.second })
        // Frame files are the given prefix plus a three-digit count from 000.
        assertEquals(listOf("t-frame-000.png", "t-frame-001.png", "t-frame-002.png", "t-frame-003.png"), frames.map { it.first.name })
        // After each frame, progress reports a count starting at 1 against the total.
        assertEquals(listOf(1 to 4, 2 to 4, 3 to 4, 4 to 4), progress)
        // The WAV's duration is read from the file: 10 000 ms.
        assertEquals(10_000L, ShareMediaGenerator.mediaDurationMs(File("stubs/media/first-light.wav")))
    }
}
