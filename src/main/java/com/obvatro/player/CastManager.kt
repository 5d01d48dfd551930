/*
 * Sends the track the app last remembered to a Cast receiver. rememberTrack and updatePosition
 * keep one pending item in this process-wide object. When a session starts or resumes, or
 * castRememberedNow finds a connected session, local playback is paused through the registered
 * callback and loadPending loads that item on the remote client from its saved position.
 * initialize must succeed before any session is seen; until then isConnected and castRememberedNow
 * return false. Nothing clears the pending item, so a later session reloads the last remembered
 * track.
 */
package com.obvatro.player

import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.Track
import java.util.Locale

object CastManager {
    private data class PendingMedia(
        val url: String,
        val title: String,
        val artist: String,
        val album: String,
        val artwork: String,
        val positionMs: Long,
    )

    /**
     * Stays null if getSharedInstance throws, because runCatching swallows the failure and casting
     * stays off.
     */
    private var castContext: CastContext? = null
    private var pending: PendingMedia? = null
    /**
     * Invoked before each load attempt; pass null to setPauseLocalCallback to stop it.
     */
    private var pauseLocalPlayback: (() -> Unit)? = null

    fun initialize(context: Context) {
        // Repeat calls return early, so the session listener is added only once.
        if (castContext != null) return
        runCatching {
            // applicationContext keeps the shared instance from holding on to an Activity.
            castContext = CastContext.getSharedInstance(context.applicationContext).also {
                it.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
            }
        }
    }

    fun setPauseLocalCallback(callback: (() -> Unit)?) {
        pauseLocalPlayback = callback
    }

    /**
     * Artist and album fall back to "OBVATRO" when the catalog has no album. Artwork prefers the
     * track cover, then the album cover.
     */
    fun rememberTrack(catalog: Catalog, track: Track, positionMs: Long = 0L) {
        val album = catalog.albumFor(track)
        // Negative start positions are clamped to 0.
        pending = PendingMedia(
            url = track.fileUrl,
            title = track.name,
            artist = album?.artist ?: "OBVATRO",
            album = album?.title ?: "OBVATRO",
            artwork = track.coverUrl.ifBlank { album?.coverUrl.orEmpty() },
            positionMs = positionMs.coerceAtLeast(0L),
        )
    }

    fun updatePosition(positionMs: Long) {
        // Does nothing when no track was remembered yet; negative positions become 0.
        pending = pending?.copy(positionMs = positionMs.coerceAtLeast(0L))
    }

    fun isConnected(): Boolean = castContext?.sessionManager?.currentCastSession?.isConnected == true

    fun castRememberedNow(): Boolean {
        val session = castContext?.sessionManager?.currentCastSession ?: return false
        if (!session.isConnected) return false
        // Local playback is paused even if loadPending then returns false.
        pauseLocalPlayback?.invoke()
        return loadPending(session)
    }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = Unit
        // Start and resume take the same path: pause locally, then load the pending item.
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            pauseLocalPlayback?.invoke()
            loadPending(session)
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionEnded(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            pauseLocalPlayback?.invoke()
            loadPending(session)
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    private fun loadPending(session: CastSession): Boolean {
        // Returns false with no pending item, a URL that is not http or https such as a local
        // file, or no remote media client.
        val item = pending ?: return false
        if (!item.url.startsWith("http://") && !item.url.startsWith("https://")) return false
        val remote = session.remoteMediaClient ?: return false
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, item.title)
            putString(MediaMetadata.KEY_ARTIST, item.artist)
            putString(MediaMetadata.KEY_ALBUM_TITLE, item.album)
            // Artwork is attached only for http or https URLs; a blank artwork string adds no
            // image.
            if (item.artwork.startsWith("http://") || item.artwork.startsWith("https://")) {
                addImage(WebImage(Uri.parse(item.artwork)))
            }
        }
        val mediaInfo = MediaInfo.Builder(item.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(contentType(item.url))
            .setMetadata(metadata)
            .build()
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setAutoplay(true)
            .setCurrentTime(item.positionMs)
            .build()
        remote.load(request)
        return true
    }

    private fun contentType(url: String): String {
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            path.endsWith(".m4a") || path.endsWith(".mp4") -> "audio/mp4"
            path.endsWith(".aac") -> "audio/aac"
            path.endsWith(".ogg") || path.endsWith(".opus") -> "audio/ogg"
            path.endsWith(".wav") -> "audio/wav"
            path.endsWith(".flac") -> "audio/flac"
            else -> "audio/mpeg"
        }
    }
}
