/*
 * Connects to PlaybackService through a Media3 MediaController and rebuilds an immutable UiState
 * from the player after every batch of player events. Every command returns or is skipped while
 * controller is null, so connect must succeed first, and disconnect clears it again. play stores
 * the catalog it was given so that refresh can map the current media id back to a Track. While
 * playing, a 500 ms main-thread ticker updates only the position, and both paths report the
 * current track's position to CastManager.
 */
package com.obvatro.player

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.Track
import com.obvatro.player.data.asMediaItem
import com.obvatro.player.playback.PlaybackService
import kotlin.random.Random

/**
 * The app's side of [PlaybackService]: a Media3 MediaController whose state is mirrored into
 * Compose state, and which feeds the remembered track and position to [CastManager].
 */
class PlaybackController(private val context: Context, private val preferences: AppPreferences) {
    /**
     * Empty strings, zero times and currentIndex -1 mean nothing is loaded. track is null whenever
     * the current item is not in the last catalog passed to play.
     */
    data class UiState(
        val title: String = "",
        val artist: String = "",
        val artworkUrl: String = "",
        val isPlaying: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val currentIndex: Int = -1,
        val queue: List<QueueUiItem> = emptyList(),
        val track: Track? = null,
    )

    /**
     * Written by refresh and the ticker; readers recompose on each new value.
     */
    var uiState by mutableStateOf(UiState())
        private set

    /**
     * Main-thread handler that drives the position ticker.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null from the start of connect until disconnect or a failed connection; it marks a
     * connection as pending or made.
     */
    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var catalog = Catalog()
    /**
     * Id of the last track handed to CastManager.rememberTrack, so each track is remembered once
     * and later refreshes only update its position.
     */
    private var rememberedId: String? = null

    private val listener = object : Player.Listener {
        // Any batch of events rebuilds the whole state, queue included.
        override fun onEvents(player: Player, events: Player.Events) = refresh()
    }

    // Moves only the position while playing (the player's events refresh the rest); stops by
    // itself once playback stops.
    private val ticker = object : Runnable {
        override fun run() {
            val player = controller ?: return
            uiState = uiState.copy(positionMs = player.currentPosition.coerceAtLeast(0L))
            if (uiState.track != null) CastManager.updatePosition(uiState.positionMs)
            // Reposts itself every 500 ms while isPlaying is true.
            if (uiState.isPlaying) handler.postDelayed(this, 500L)
        }
    }

    /** Connecting again while connected or connecting does nothing. */
    fun connect() {
        if (future != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val pending = MediaController.Builder(context, token).buildAsync()
        future = pending
        // Runs on the main executor once the controller is built or has failed.
        pending.addListener({
            val connected = runCatching { pending.get() }.getOrNull()
            // A disconnect or a newer connect has replaced future in the meantime, so this
            // controller is stale and is released instead of kept.
            if (future !== pending) {
                connected?.release()
            } else if (connected == null) {
                // Clearing future lets a later connect try again.
                future = null
            } else {
                controller = connected
                connected.addListener(listener)
                // Lets CastManager pause local playback through whichever controller is current at
                // the time it calls.
                CastManager.setPauseLocalCallback { controller?.pause() }
                refresh()
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun disconnect() {
        handler.removeCallbacks(ticker)
        controller?.removeListener(listener)
        // releaseFuture releases the controller if connected or cancels a pending build. Clearing
        // future afterwards also makes a pending callback treat its result as stale.
        future?.let { MediaController.releaseFuture(it) }
        future = null
        controller = null
        CastManager.setPauseLocalCallback(null)
    }

    /**
     * Queues [tracks] (the session resolves their ids) from [startIndex], or from a random one
     * when shuffling, with the speed and repeat mode from the preferences.
     */
    fun play(catalog: Catalog, tracks: List<Track>, shuffle: Boolean = false, startIndex: Int = 0) {
        val player = controller ?: return
        if (tracks.isEmpty()) return
        this.catalog = catalog
        // Example: startIndex 7 with 5 tracks starts at index 4, and a negative index starts at 0.
        // Shuffle ignores startIndex.
        val start = if (shuffle) Random.nextInt(tracks.size) else startIndex.coerceIn(0, tracks.lastIndex)
        // Replaces the whole queue and starts the chosen item at 0 ms.
        player.setMediaItems(tracks.map { it.asMediaItem(catalog) }, start, 0L)
        player.shuffleModeEnabled = shuffle
        // Repeat mode and speed come from preferences on each play, overriding whatever the
        // previous queue used.
        player.repeatMode = preferences.defaultRepeatMode
        player.setPlaybackSpeed(preferences.playbackSpeed)
        player.prepare()
        player.play()
    }

    fun togglePlay() {
        // Behaves as a play/pause button would, resuming or pausing according to the player's
        // state.
        controller?.let { Util.handlePlayPauseButtonAction(it) }
    }

    fun togglePlayPause() = togglePlay()

    fun previous() {
        controller?.seekToPrevious()
    }

    fun next() {
        controller?.seekToNext()
    }

    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0. The immediate refresh shows the new position
        // without waiting for the player's events.
        controller?.seekTo(positionMs.coerceAtLeast(0L))
        refresh()
    }

    fun skipToQueueItem(index: Int) {
        val player = controller ?: return
        // Indexes outside the current queue are ignored.
        if (index !in 0 until player.mediaItemCount) return
        player.seekToDefaultPosition(index)
        player.play()
    }

    fun setSpeed(speed: Float) {
        preferences.updatePlaybackSpeed(speed)
        // Applies the value as stored by preferences rather than the raw argument.
        controller?.setPlaybackSpeed(preferences.playbackSpeed)
    }

    private fun refresh() {
        val player = controller ?: return
        val metadata = player.mediaMetadata
        val current = player.currentMediaItem
        // Rebuilt from every media item in the player's queue on each refresh.
        val queue = (0 until player.mediaItemCount).map { index ->
            val item = player.getMediaItemAt(index)
            QueueUiItem(
                item.mediaId,
                item.mediaMetadata.title?.toString().orEmpty(),
                item.mediaMetadata.artist?.toString().orEmpty(),
                item.mediaMetadata.artworkUri?.toString().orEmpty()
            )
        }
        // Matched only against the catalog from the last play. Before any play on this object the
        // catalog is empty, so track stays null even if the service already holds a queue.
        val track = current?.let { item -> catalog.tracks.find { it.id == item.mediaId } }
        // Kept so the change from paused to playing can be detected below.
        val wasPlaying = uiState.isPlaying
        uiState = UiState(
            title = metadata.title?.toString().orEmpty(),
            artist = metadata.artist?.toString().orEmpty(),
            artworkUrl = metadata.artworkUri?.toString().orEmpty(),
            isPlaying = !Util.shouldShowPlayButton(player),
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = player.duration.takeIf { it > 0L } ?: 0L,
            currentIndex = if (current == null) -1 else player.currentMediaItemIndex,
            queue = queue,
            track = track,
        )
        // A newly seen track id is remembered with its position for casting; the same track only
        // moves the position forward.
        if (track != null && track.id != rememberedId) {
            rememberedId = track.id
            CastManager.rememberTrack(catalog, track, uiState.positionMs)
        } else if (track != null) {
            CastManager.updatePosition(uiState.positionMs)
        }
        // Starts the ticker only on the change to playing. Removing it first keeps a single ticker
        // queued.
        if (uiState.isPlaying && !wasPlaying) {
            handler.removeCallbacks(ticker)
            handler.postDelayed(ticker, 500L)
        }
    }
}
