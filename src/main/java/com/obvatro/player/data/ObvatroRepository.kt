/*
 * Loads the music catalog of albums and tracks from a Supabase REST backend, and YouTube search
 * results from a separate API, then turns catalog entries into Media3 MediaItems. Every HTTP call
 * goes through executeJson, which is wrapped by a suspending retry loop and a blocking retry loop.
 * Catalog loads use the blocking loop under a lock and store the result in a volatile cache, so
 * later calls reuse it unless force is set. JSON fields are read through the text helper, and
 * blank names get fixed defaults.
 */
package com.obvatro.player.data

import android.net.Uri
import android.text.Html
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.obvatro.player.BuildConfig
import com.obvatro.player.net.ObvatroNetwork
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ObvatroRepository {
    private val supabaseUrl = BuildConfig.SUPABASE_URL
    private val supabaseKey = BuildConfig.SUPABASE_PUBLISHABLE_KEY
    private val apiBase = BuildConfig.YOUTUBE_BASE_URL
    /**
     * Written only inside synchronized(lock); volatile so the unlocked read in loadCatalogBlocking
     * sees a Catalog published by another thread.
     */
    @Volatile private var cache: Catalog? = null
    private val lock = Any()

    suspend fun loadCatalog(force: Boolean = false): Catalog = withContext(Dispatchers.IO) { loadCatalogBlocking(force) }
    fun loadCatalogBlocking(force: Boolean = false): Catalog {
        // A fast path without locking. With force set, both cache checks are skipped, so the
        // catalog is always refetched and the cache replaced.
        if (!force) cache?.let { return it }
        return synchronized(lock) {
            // Checked again because another thread may have filled the cache while this one waited
            // for the lock.
            if (!force) cache?.let { return it }
            val headers = supabaseHeaders()
            // Albums are fetched before tracks. If either request throws, nothing is assigned and
            // any earlier cached Catalog stays in place.
            val albums = parseAlbums(JSONArray(requestJsonBlocking("$supabaseUrl/rest/v1/playlists?select=id,slug,name,tagline,cover_url,sort_order,created_at&order=sort_order.asc", headers)))
            val tracks = parseTracks(JSONArray(requestJsonBlocking("$supabaseUrl/rest/v1/tracks?select=id,name,file_url,cover_url,playlist_id,sort_order,lyrics,lyrics_synced,created_at&order=sort_order.asc", headers)))
            Catalog(albums, tracks).also { cache = it }
        }
    }

    suspend fun loadSiteContent(): SiteContent = withContext(Dispatchers.IO) {
        // Returns a SiteContent built with its defaults, without any network request.
        SiteContent()
    }

    suspend fun searchYouTube(query: String, mode: String): List<YouTubeItem> = withContext(Dispatchers.IO) {
        // The query is trimmed and form-encoded, so "  lo fi " is sent as "lo+fi".
        val json = requestJson("$apiBase/api/youtube/search?q=${encode(query)}&mode=${encode(mode)}")
        parseYouTubeItems(JSONObject(json), collection = false)
    }

    suspend fun searchYouTubeCollections(query: String, kind: String): List<YouTubeItem> = withContext(Dispatchers.IO) {
        val json = requestJson("$apiBase/api/youtube/collections?q=${encode(query)}&kind=${encode(kind)}")
        parseYouTubeItems(JSONObject(json), collection = true)
    }

    private fun parseAlbums(a: JSONArray) = buildList {
        for (i in 0 until a.length()) a.getJSONObject(i).let {
            // The artist is always "OBVATRO". A missing sort_order becomes 0, and a null cover
            // becomes an empty string before MediaDelivery.url.
            add(Album(it.text("id"), it.text("slug"), it.text("name").ifBlank { "Untitled album" }, "OBVATRO", MediaDelivery.url(it.text("cover_url")), it.optInt("sort_order", 0), it.text("created_at")))
        }
    }

    // Tracks without a playable file are skipped.
    private fun parseTracks(a: JSONArray) = buildList {
        for (i in 0 until a.length()) {
            val it = a.getJSONObject(i)
            val url = it.text("file_url")
            // A null, missing or whitespace-only file_url drops the row.
            if (url.isBlank()) continue
            add(Track(it.text("id"), it.text("name").ifBlank { "Untitled track" }, MediaDelivery.url(url), MediaDelivery.url(it.text("cover_url")), it.text("playlist_id"), it.optInt("sort_order", 0), it.text("lyrics"), it.text("created_at"), it.text("lyrics_synced")))
        }
    }

    private fun parseYouTubeItems(payload: JSONObject, collection: Boolean): List<YouTubeItem> {
        // A payload without an items array yields an empty list instead of an error.
        val a = payload.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until a.length()) {
                val it = a.getJSONObject(i)
                if (collection) {
                    val seed = it.optJSONObject("seed")
                    // The first id comes from the nested seed object and the second from the item
                    // itself. Each becomes null when blank, and so does the first if seed is
                    // absent.
                    add(YouTubeItem(seed?.text("id")?.takeIf { it.isNotBlank() }, it.text("id").takeIf { it.isNotBlank() }, decode(it.text("title")).ifBlank { "YouTube collection" }, decode(it.text("channel")).ifBlank { "YouTube" }, it.text("thumbnail"), it.text("collectionType").ifBlank { "playlist" }))
                } else {
                    // Plain search results carry no second id, and the kind defaults to "song".
                    add(YouTubeItem(it.text("id").takeIf { it.isNotBlank() }, null, decode(it.text("title")).ifBlank { "YouTube music" }, decode(it.text("channel")).ifBlank { "YouTube" }, it.text("thumbnail"), it.text("mediaType").ifBlank { "song" }))
                }
            }
        }
    }

    /**
     * Turns HTML entities into text, for example "Rock &amp; Roll" becomes "Rock & Roll".
     */
    private fun decode(v: String) = Html.fromHtml(v, Html.FROM_HTML_MODE_LEGACY).toString()
    /**
     * The same publishable key is sent both as the apikey header and as a bearer token.
     */
    private fun supabaseHeaders() = mapOf("apikey" to supabaseKey, "Authorization" to "Bearer $supabaseKey")

    // Up to three attempts; only I/O failures are retried, with a short back-off.
    private suspend fun requestJson(url: String, headers: Map<String, String> = emptyMap(), method: String = "GET", body: String? = null): String {
        var last: Throwable? = null
        repeat(3) { attempt ->
            try {
                return executeJson(url, headers, method, body)
            } catch (error: Throwable) {
                last = error
                // Non-IO errors, including JSON or HTTP-client runtime errors, are rethrown at
                // once. An IOException on attempt index 2, the third try, is also rethrown.
                if (error !is IOException || attempt == 2) throw error
                // Waits 350 ms after the first failure and 1000 ms after the second.
                delay(if (attempt == 0) 350L else 1_000L)
            }
        }
        // Only reached if the loop ends without returning or throwing, which the loop body does
        // not allow.
        throw last ?: IOException("Network request failed")
    }

    private fun requestJsonBlocking(url: String, headers: Map<String, String> = emptyMap(), method: String = "GET", body: String? = null): String {
        var last: Throwable? = null
        repeat(3) { attempt ->
            try {
                return executeJson(url, headers, method, body)
            } catch (error: Throwable) {
                last = error
                if (error !is IOException || attempt == 2) throw error
                // Blocks the calling thread. From loadCatalogBlocking this happens while lock is
                // held, so other catalog callers wait too.
                Thread.sleep(if (attempt == 0) 350L else 1_000L)
            }
        }
        throw last ?: IOException("Network request failed")
    }

    private fun executeJson(url: String, headers: Map<String, String>, method: String, body: String?): String {
        val b = Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", "OBVATRO-Android/${BuildConfig.VERSION_NAME}")
        headers.forEach { (k, v) -> b.header(k, v) }
        val media = "application/json; charset=utf-8".toMediaType()
        // Unknown methods fall back to GET. A null body is sent as an empty JSON body for POST,
        // PUT and PATCH, but as a bodiless DELETE.
        when (method.uppercase(Locale.ROOT)) { "POST" -> b.post((body ?: "").toRequestBody(media)); "PUT" -> b.put((body ?: "").toRequestBody(media)); "PATCH" -> b.patch((body ?: "").toRequestBody(media)); "DELETE" -> if (body == null) b.delete() else b.delete(body.toRequestBody(media)); else -> b.get() }
        ObvatroNetwork.client.newCall(b.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // Non-2xx statuses become IOExceptions, so both retry loops also retry HTTP errors
            // such as 503. The message keeps at most the first 300 characters of the body.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${payload.take(300)}")
            return payload
        }
    }
    private fun encode(v: String) = URLEncoder.encode(v.trim(), StandardCharsets.UTF_8.toString())
    /**
     * Maps JSON null and missing keys to "", so callers can use isBlank and ifBlank instead of
     * null checks.
     */
    private fun JSONObject.text(k: String) = if (isNull(k)) "" else optString(k, "")
}

private const val DEFAULT_ABOUT_INTRO =
    "OBVATRO started with a simple idea: one place to organize, explore, and stream AI-generated music."

private const val DEFAULT_ABOUT_MISSION =
    "Make AI-generated music easy to discover and enjoyable to listen to."

private const val DEFAULT_ABOUT_VISION =
    "Grow OBVATRO into a personal music home for AI-created releases."

private const val DEFAULT_ABOUT_DEDICATION =
    "Thanks to everyone supporting the music and the experiment."

/**
 * With no matching album, artist and album title fall back to "OBVATRO".
 */
fun Track.asMediaItem(catalog: Catalog): MediaItem {
    val album = catalog.albumFor(this)
    // The track's own cover wins. Otherwise the album cover is used, or "" when there is no album.
    val cover = coverUrl.ifBlank { album?.coverUrl.orEmpty() }.let(MediaDelivery::url)
    val metadata = MediaMetadata.Builder()
        .setTitle(name)
        .setArtist(album?.artist ?: "OBVATRO")
        .setAlbumTitle(album?.title ?: "OBVATRO")
        .setIsBrowsable(false)
        .setIsPlayable(true)
        .apply {
            // Artwork is set only for a non-blank cover, so an empty string is never parsed into a
            // Uri.
            if (cover.isNotBlank()) setArtworkUri(Uri.parse(cover))
        }
        .build()
    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(MediaDelivery.url(fileUrl))
        .setMediaMetadata(metadata)
        .build()
}

fun Album.asBrowseItem(): MediaItem {
    val cover = MediaDelivery.url(coverUrl)
    val metadata = MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setIsBrowsable(true)
        .setIsPlayable(false)
        .apply {
            if (cover.isNotBlank()) setArtworkUri(Uri.parse(cover))
        }
        .build()
    return MediaItem.Builder()
        .setMediaId("album:$id")
        .setMediaMetadata(metadata)
        .build()
}
