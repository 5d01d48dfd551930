/*
 * Runs a Media3 library service that owns one ExoPlayer and one MediaLibrarySession and presents a
 * browse tree to connected controllers. onCreate builds the player on an HTTP-backed data source
 * stack, attaches the equalizer to its audio session, and then wraps the player in a session whose
 * callback handles browsing, item lookup and queue resolution. Each callback runs on a two-thread
 * executor and loads the remote catalog through the repository. The device library is scanned only
 * when an id points at device content. Media ids follow a small grammar: one root, two source
 * roots, "album:" plus an album id, and device ids marked by their own prefixes.
 */
package com.obvatro.player.playback

import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.obvatro.player.BuildConfig
import com.obvatro.player.DeviceMusicStore
import com.obvatro.player.OnDeviceMusicScanner
import com.obvatro.player.ObvatroEqualizer
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.ObvatroRepository
import com.obvatro.player.data.asBrowseItem
import com.obvatro.player.data.asMediaItem
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

class PlaybackService : MediaLibraryService() {

    private lateinit var session: MediaLibrarySession
    private lateinit var player: ExoPlayer
    private val repository = ObvatroRepository()
    /**
     * Blocking catalog loads and device scans run on this pool, not on the caller's thread. It is
     * shut down in onDestroy, and any later submit would be rejected.
     */
    private val browseExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2))

    /**
     * Re-attaches the equalizer whenever the player reports a new audio session id, so the effects
     * follow the session the audio is actually routed through.
     */
    private val equalizerSessionListener = object : Player.Listener {
        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            ObvatroEqualizer.attach(applicationContext, audioSessionId)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Connections time out after 20 s and reads after 60 s. Redirects between http and https
        // are followed instead of failing.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android) OBVATRO/${BuildConfig.VERSION_NAME}")
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(60_000)
            .setAllowCrossProtocolRedirects(true)
        // DefaultDataSource sends http(s) URIs through the factory above and handles other
        // schemes, such as file or content URIs, itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        // The argument 6 is the minimum retry count for a failed load before the error reaches the
        // player.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))

        // WAKE_MODE_NETWORK keeps both a wake lock and a Wi-Fi lock while playing, so streaming
        // goes on with the screen off.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build().apply {
                // Passing true lets the player manage audio focus itself, pausing or ducking when
                // another app takes focus.
                setAudioAttributes(audioAttributes, true)
                // Pauses playback when the output becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                addListener(equalizerSessionListener)
            }
        // The listener fires only on changes, so a session id assigned while the player was being
        // built is attached here. A value of 0 or less means no session yet.
        if (player.audioSessionId > 0) {
            ObvatroEqualizer.attach(applicationContext, player.audioSessionId)
        }

        // The session is built last, so it wraps a player that is already fully configured.
        session = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()
    }

    /**
     * Every controller receives the same session instance.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    /**
     * Dipanggil kalau app di-swipe dari recent-apps. Di sini player di-stop,
     * antrian dikosongkan, dan service dihentikan.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The guard covers removal of the task before onCreate has assigned the player.
        if (::player.isInitialized) {
            player.stop()
            player.clearMediaItems()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The listener is removed first so it cannot re-attach the equalizer after release. The
        // session is released before the player it wraps.
        player.removeListener(equalizerSessionListener)
        ObvatroEqualizer.release()
        session.release()
        player.release()
        browseExecutor.shutdown()
        super.onDestroy()
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val root = MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("OBVATRO")
                        .setSubtitle("Ai Music by kestrel")
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .build()
                )
                .build()
            // The root is answered at once without loading any catalog, and the caller's params
            // are echoed back.
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = browseExecutor.submit(Callable {
            // The remote catalog is loaded on every call. Device content is scanned only for the
            // device root or a device album; any other parent gets an empty Catalog.
            val catalog = repository.loadCatalogBlocking()
            val deviceCatalog = if (parentId == DEVICE_ROOT_ID || parentId.startsWith(ALBUM_PREFIX + DEVICE_ALBUM_ID_PREFIX)) {
                loadDeviceCatalogBlocking()
            } else {
                Catalog()
            }
            val children = when {
                // The cloud source subtitle shows live counts, for example "12 albums · 140
                // songs". The device source appears only when it is enabled and the audio
                // permission is granted.
                parentId == ROOT_ID -> buildList {
                    add(sourceItem(CATALOG_ROOT_ID, "OBVATRO Catalog", "${catalog.albums.size} albums · ${catalog.tracks.size} songs"))
                    if (deviceLibraryAvailable()) {
                        add(sourceItem(DEVICE_ROOT_ID, "On-device Music", "Albums and songs stored on this device"))
                    }
                }
                parentId == CATALOG_ROOT_ID -> catalog.albums.map { it.asBrowseItem() }
                parentId == DEVICE_ROOT_ID -> deviceCatalog.albums.map { it.asBrowseItem() }
                // For "album:device-album-7" the stripped id "device-album-7" selects the device
                // catalog. Any other album id is looked up in the remote catalog, and an unknown
                // album yields an empty list.
                parentId.startsWith(ALBUM_PREFIX) -> {
                    val albumId = parentId.removePrefix(ALBUM_PREFIX)
                    val sourceCatalog = if (albumId.startsWith(DEVICE_ALBUM_ID_PREFIX)) deviceCatalog else catalog
                    sourceCatalog.tracksFor(albumId).map { it.asMediaItem(sourceCatalog) }
                }
                else -> emptyList()
            }
            // Paging applies to every branch, including the root and unknown parents.
            paged(children, page, pageSize, params)
        })

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> = browseExecutor.submit(Callable {
            // The two source roots are answered without loading either catalog. Their subtitles
            // differ from the ones shown under the root.
            when (mediaId) {
                CATALOG_ROOT_ID -> LibraryResult.ofItem(
                    sourceItem(CATALOG_ROOT_ID, "OBVATRO Catalog", "Cloud catalog"),
                    null
                )
                DEVICE_ROOT_ID -> LibraryResult.ofItem(
                    sourceItem(DEVICE_ROOT_ID, "On-device Music", "Music stored on this device"),
                    null
                )
                else -> {
                    val catalog = repository.loadCatalogBlocking()
                    // This check uses contains, so "album:device-album-…" ids trigger the device
                    // scan without stripping the prefix first.
                    val deviceCatalog = if (mediaId.contains(DEVICE_ALBUM_ID_PREFIX) || mediaId.startsWith(DEVICE_TRACK_ID_PREFIX)) {
                        loadDeviceCatalogBlocking()
                    } else {
                        Catalog()
                    }
                    val item = when {
                        mediaId.startsWith(ALBUM_PREFIX) -> {
                            val albumId = mediaId.removePrefix(ALBUM_PREFIX)
                            val sourceCatalog = if (albumId.startsWith(DEVICE_ALBUM_ID_PREFIX)) deviceCatalog else catalog
                            sourceCatalog.albums.find { it.id == albumId }?.asBrowseItem()
                        }
                        mediaId.startsWith(DEVICE_TRACK_ID_PREFIX) -> {
                            deviceCatalog.tracks.find { it.id == mediaId }?.asMediaItem(deviceCatalog)
                        }
                        else -> catalog.tracks.find { it.id == mediaId }?.asMediaItem(catalog)
                    }
                    // An id found in neither catalog returns RESULT_ERROR_BAD_VALUE instead of a
                    // null item.
                    item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                }
            }
        })

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<List<MediaItem>> = browseExecutor.submit(Callable {
            val catalog = repository.loadCatalogBlocking()
            // The device library is scanned only if at least one requested id is a device track.
            // Otherwise device lookups run against an empty Catalog and the original item is kept.
            val deviceCatalog = if (mediaItems.any { it.mediaId.startsWith(DEVICE_TRACK_ID_PREFIX) }) {
                loadDeviceCatalogBlocking()
            } else {
                Catalog()
            }
            // Resolve each requested item to a playable one; unknown ids are passed through unchanged.
            mediaItems.map { item ->
                if (item.mediaId.startsWith(DEVICE_TRACK_ID_PREFIX)) {
                    deviceCatalog.tracks.find { it.id == item.mediaId }?.asMediaItem(deviceCatalog) ?: item
                } else {
                    catalog.tracks.find { it.id == item.mediaId }?.asMediaItem(catalog) ?: item
                }
            }
        })
    }

    /**
     * Builds a folder entry that controllers can open but cannot play.
     */
    private fun sourceItem(id: String, title: String, subtitle: String): MediaItem =
        MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .build()
        ).build()

    private fun paged(
        all: List<MediaItem>,
        page: Int,
        pageSize: Int,
        params: LibraryParams?
    ): LibraryResult<ImmutableList<MediaItem>> {
        // A pageSize of 0 becomes 1. With 25 items, page 2 and size 10 give from 20 and to 25, so
        // 5 items. Page 5 gives from 50, clamped to 25, which returns an empty list instead of
        // throwing.
        val safePageSize = pageSize.coerceAtLeast(1)
        val from = (page.coerceAtLeast(0) * safePageSize).coerceAtMost(all.size)
        val to = (from + safePageSize).coerceAtMost(all.size)
        return LibraryResult.ofItemList(all.subList(from, to), params)
    }

    /**
     * Both the library switch stored in DeviceMusicStore and the runtime audio permission must
     * hold.
     */
    private fun deviceLibraryAvailable(): Boolean =
        DeviceMusicStore(this).isLibraryEnabled() && canReadDeviceAudio()

    private fun canReadDeviceAudio(): Boolean {
        // From Android 13 (TIRAMISU) audio access uses READ_MEDIA_AUDIO; older versions need
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_AUDIO
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Availability is checked again here, so callers get an empty Catalog when the library is
     * switched off or permission was revoked.
     */
    private fun loadDeviceCatalogBlocking(): Catalog {
        if (!deviceLibraryAvailable()) return Catalog()
        // The scan suspends, so runBlocking holds the executor thread until it finishes. Any
        // exception thrown by the scan is replaced by an empty Catalog.
        return runCatching {
            runBlocking {
                OnDeviceMusicScanner.asCatalog(
                    OnDeviceMusicScanner.scan(this@PlaybackService, DeviceMusicStore(this@PlaybackService))
                )
            }
        }.getOrElse { Catalog() }
    }

    companion object {
        /**
         * The root and source ids are fixed strings that clients send back unchanged. The two
         * device prefixes are matched against catalog ids to route each lookup to the device
         * catalog.
         */
        private const val ROOT_ID = "obvatro-root"
        private const val CATALOG_ROOT_ID = "source:catalog"
        private const val DEVICE_ROOT_ID = "source:device"
        private const val ALBUM_PREFIX = "album:"
        private const val DEVICE_ALBUM_ID_PREFIX = "device-album-"
        private const val DEVICE_TRACK_ID_PREFIX = "device-track-"
    }
}
