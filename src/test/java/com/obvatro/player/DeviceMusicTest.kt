/*
 * Tests on-device music end to end. A fake MediaStore audio provider feeds the scanner, and the
 * tests check the scanned tracks and the catalog built from them. Saved captions and lyrics, and
 * the exclusion of tracks, are checked through DeviceMusicStore. Other tests turn the library on
 * from Settings and read it on screen and in the media browse tree. Transcription is checked both
 * with no recognizer at all and with a shadowed recognizer whose segments become lyrics.
 */
package com.obvatro.player

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.Audio.Media
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.obvatro.player.playback.PlaybackService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource

/** On-device music from MediaStore, its captions and lyrics, and transcription. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeviceMusicTest {
    /** MediaStore's audio table, as the platform provider would answer the scanner's query. */
    class AudioRows : ContentProvider() {
        /**
         * Builds one row of MediaStore columns. Fields that are not under test are fixed.
         * DATE_ADDED grows with the id, so each row gets a distinct value.
         */
        private fun row(id: Long, title: String, artist: String, album: String, albumId: Long, track: Int) = mapOf(
            Media._ID to id, Media.TITLE to title, Media.ARTIST to artist, Media.ALBUM to album, Media.ALBUM_ID to albumId,
            Media.DURATION to 200_000L, Media.TRACK to track, Media.YEAR to 2024, Media.MIME_TYPE to "audio/mpeg",
            Media.SIZE to 4_000_000L, Media.COMPOSER to "", Media.DATE_ADDED to 1_700_000_000L + id,
            Media.DATE_MODIFIED to 1_700_000_000L, Media.ALBUM_ARTIST to "", Media.RELATIVE_PATH to "Music/$album/"
        )

        private val rows = listOf(row(11, "Road Song", "Ann", "Road", 5, 1002), row(12, "Open Sky", "Ann", "Road", 5, 1), row(13, "Rain", "Bo", "Weather", 6, 0))

        /**
         * Every query, whatever its selection or sort order, gets all three rows in list order.
         * Each row holds only the requested columns, so the scan order matches `rows`.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { r -> addRow(projection!!.map { r[it] }) } }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Getters make each use build a fresh DeviceMusicStore. Values saved through one instance are
     * read back through the next, as the tests rely on.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = DeviceMusicStore(app)

    @Before
    fun mediaStore() {
        Robolectric.setupContentProvider(AudioRows::class.java, "media")
    }

    @After
    fun release() = Host.release()

    @Test
    fun scanGroupsAlbumsAndLeavesExcludedTracksOutOfTheCatalog() = runBlocking {
        // Excludes "Rain" (id 13). The scan below still returns it, but with `inLibrary` false.
        store.setIncluded(13, false)
        val tracks = OnDeviceMusicScanner.scan(app, store)
        assertEquals(listOf("Road Song", "Open Sky", "Rain"), tracks.map { it.title })
        assertEquals(listOf(true, true, false), tracks.map { it.inLibrary })
        assertEquals(2, tracks[0].trackNumber)
        assertTrue(tracks.all { File(it.artworkUri!!.path!!).length() > 0 })
        // With no saved caption, a scanned track carries the generated caption, which
        // `autoCaption` reproduces from an empty caption.
        assertEquals(DeviceMusicStore.autoCaption(tracks[1].copy(caption = "")), tracks[1].caption)

        // Album 6's only track is excluded, so only album 5 remains. Its tracks are ordered by
        // track number, 1 before 2, and each file URL is the track's MediaStore content URI.
        val catalog = OnDeviceMusicScanner.asCatalog(tracks)
        assertEquals(listOf("device-album-5"), catalog.albums.map { it.id })
        assertEquals(listOf("Open Sky", "Road Song"), catalog.tracksFor("device-album-5").map { it.name })
        assertEquals("content://media/external/audio/media/12", catalog.tracksFor("device-album-5")[0].fileUrl)

        // Bringing the excluded track back restores album 6, giving two albums.
        store.restoreAll()
        assertEquals(2, OnDeviceMusicScanner.asCatalog(OnDeviceMusicScanner.scan(app, store)).albums.size)
    }

    @Test
    fun savedCaptionAndLyricsComeBackOnTheNextScan() = runBlocking {
        store.saveCaption(12, "Sky caption")
        store.saveLyrics(12, "[00:01.00]Open sky")
        val sky = OnDeviceMusicScanner.scan(app, store).first { it.id == 12L }
        assertEquals("Sky caption", sky.caption)
        assertEquals("[00:01.00]Open sky", sky.lyrics)
        // A blank caption counts as no caption, so the next scan falls back to the generated one.
        store.saveCaption(12, " ")
        assertEquals(DeviceMusicStore.autoCaption(sky.copy(caption = "")), OnDeviceMusicScanner.scan(app, store).first { it.id == 12L }.caption)
        // Composing lyrics from empty text still yields a structured draft with a chorus section.
        assertTrue(DeviceMusicStore.composeLyrics(sky, "").contains("[Chorus]"))
    }

    @Test
    fun theSettingTurnsTheLibraryOnForTheScreenAndTheBrowseTree() {
        // The permission to read audio is granted up front, so the library can scan once the
        // setting is on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Host.bindPlaybackService()
        val activity = Robolectric.buildActivity(ObvatroActivity::class.java).setup().get()
        Host.idleUntil("home") { "Settings" in Host.texts(activity) }
        Host.click(activity, "Settings")
        Host.click(activity, "Preferences")
        // Tapping the setting turns on both the preference and the store's own flag, as the two
        // asserts check.
        Host.click(activity, "On-device music")
        assertTrue(AppPreferences(app).deviceLibraryEnabled)
        assertTrue(store.isLibraryEnabled())
        Host.click(activity, "Back")
        Host.click(activity, "Back")
        Host.click(activity, "Library")
        Host.idleUntil("device songs") { "Open Sky" in Host.texts(activity) }
        println("PHONE LIBRARY: ${Host.texts(activity)}")
        Host.click(activity, "Albums")
        assertTrue(Host.texts(activity).containsAll(listOf("Road", "Weather")))

        // A MediaBrowser connects to the session the same way an outside client would.
        val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        Host.idleUntil("browser") { browser.isDone }
        // Asks for up to 10 children, from page 0, of the device source node. Nothing is excluded
        // in this test, so both albums are listed.
        val children = browser.get().getChildren("source:device", 0, 10, null)
        Host.idleUntil("device albums") { children.isDone }
        assertEquals(listOf("Road", "Weather"), children.get().value!!.map { it.mediaMetadata.title.toString() })
        browser.get().release()
    }

    @Test
    fun transcriptionSaysWhenNoRecognizerIsAvailable() {
        val track = runBlocking { OnDeviceMusicScanner.scan(app, store) }.first()
        // No recognition service is registered here, so transcription is unsupported and reports
        // its error through the last callback.
        assertFalse(AudioTranscriber.isSupported(app))
        var error = ""
        AudioTranscriber.transcribe(app, track, {}, {}, { error = it })
        assertEquals("No speech recognition service is available on this device.", error)
    }

    @Test
    fun transcriptionDecodesTheTrackAndTurnsRecognizedSegmentsIntoLyrics() {
        val track = runBlocking { OnDeviceMusicScanner.scan(app, store) }.first()
        // Registers a speech recognition service that the package manager can resolve, which turns
        // transcription on.
        val speech = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), speech)
        // Gives the track's content URI one 16 kHz mono audio/mpeg stream of 6 400 bytes. The fake
        // decoder below copies each input buffer to its output unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, track.contentUri, null), MediaFormat.createAudioFormat("audio/mpeg", 16_000, 1), ByteArray(6_400) { it.toByte() })
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(1_024, 1_024) { input, output -> output.put(input) })
        val status = mutableListOf<String>()
        var result = ""
        var error = ""
        AudioTranscriber.transcribe(app, track, { status += it }, { result = it }, { error = it })
        Host.idleUntil("recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null || error.isNotBlank() }
        assertEquals("", error)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The sample rate of the decoded audio is passed to the recognizer in its intent.
        assertEquals(16_000, recognizer.lastRecognizerIntent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
        // Two identical segments with doubled spaces, then a different one. The transcript is
        // expected to keep "hello open road" once, with the spaces collapsed.
        for (words in listOf("hello  open road", "hello  open road", "under the sky")) {
            recognizer.triggerOnSegmentResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        }
        recognizer.triggerOnEndOfSegmentedSession()
        Host.idleUntil("transcript") { result.isNotBlank() }
        // A repeated segment counts once; plain segments are spread over the track as LRC lines.
        val lyrics = KaraokeLyrics.parse(result, track.durationMs)
        assertTrue(lyrics.synced)
        assertEquals(listOf("hello open road", "under the sky"), lyrics.cues.map { it.text })
        // The status counts the two distinct segments, not the three results received.
        assertTrue("Transcribing… 2 segments" in status)
    }
}
