/*
 * Keeps favorites and local playlists of YouTube items as JSON strings in private
 * SharedPreferences, reading and rewriting the whole stored list on every operation. Each public
 * method is synchronized on the store instance, so read-modify-write steps such as toggleFavorite
 * do not interleave within one instance. Items are matched by a key built from videoId, falling
 * back to playlistId, and parsing drops entries that have neither. Size caps are applied both on
 * read and on write, and unparseable JSON reads as an empty list.
 */
package com.obvatro.player.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class YouTubeLibraryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun favorites(): List<YouTubeItem> = parseItems(prefs.getString(KEY_FAVORITES, null)).take(MAX_FAVORITES)

    @Synchronized
    fun isFavorite(item: YouTubeItem): Boolean {
        // An item with no usable id can never be a favorite, so it reports false without reading
        // storage.
        val key = item.stableKey() ?: return false
        return favorites().any { it.stableKey() == key }
    }

    @Synchronized
    fun toggleFavorite(item: YouTubeItem): Boolean {
        val key = item.stableKey() ?: return false
        val next = favorites().toMutableList()
        val index = next.indexOfFirst { it.stableKey() == key }
        // An existing entry is removed and false is returned; otherwise the item goes to the front
        // so the newest favorite comes first, and true is returned.
        val favorite = if (index >= 0) {
            next.removeAt(index)
            false
        } else {
            next.add(0, item)
            true
        }
        // Trimming after the insert drops the oldest entry: with 500 favorites, adding one gives
        // 501 and the last one is cut off.
        saveItems(KEY_FAVORITES, next.take(MAX_FAVORITES))
        return favorite
    }

    @Synchronized
    fun playlists(): List<YouTubeLocalPlaylist> {
        val raw = prefs.getString(KEY_PLAYLISTS, null).orEmpty()
        // A missing or blank value returns early, and any JSON exception below is caught by
        // runCatching, so a corrupt value loses every playlist for this read.
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = item.optString("id").trim()
                    val name = item.optString("name").trim()
                    // Entries without an id or name are skipped, so the next savePlaylists call
                    // writes the list without them.
                    if (id.isBlank() || name.isBlank()) continue
                    add(
                        YouTubeLocalPlaylist(
                            id = id,
                            name = name,
                            items = parseItems(item.optJSONArray("items")).take(MAX_PLAYLIST_ITEMS)
                        )
                    )
                }
            }.take(MAX_PLAYLISTS)
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun createPlaylist(name: String, firstItem: YouTubeItem? = null): YouTubeLocalPlaylist? {
        // Collapses runs of whitespace and keeps at most 80 characters, so "  Road   trip "
        // becomes "Road trip".
        val clean = name.trim().replace(Regex("\\s+"), " ").take(80)
        if (clean.isBlank()) return null
        val next = playlists().toMutableList()
        // Null is returned both for a blank name and when the 100-playlist cap is already reached.
        if (next.size >= MAX_PLAYLISTS) return null
        val created = YouTubeLocalPlaylist(
            id = UUID.randomUUID().toString(),
            name = clean,
            items = listOfNotNull(firstItem?.takeIf { !it.videoId.isNullOrBlank() })
        )
        next.add(0, created)
        savePlaylists(next)
        return created
    }

    @Synchronized
    fun addToPlaylist(playlistId: String, item: YouTubeItem): Boolean {
        val videoId = item.videoId?.trim().orEmpty()
        if (videoId.isBlank()) return false
        var changed = false
        val next = playlists().map { playlist ->
            if (playlist.id != playlistId) return@map playlist
            // A duplicate videoId, a full playlist or an unknown playlistId leaves changed false,
            // and nothing is written.
            if (playlist.items.any { it.videoId == videoId } || playlist.items.size >= MAX_PLAYLIST_ITEMS) {
                playlist
            } else {
                changed = true
                playlist.copy(items = playlist.items + item)
            }
        }
        if (changed) savePlaylists(next)
        return changed
    }

    @Synchronized
    fun removeFromPlaylist(playlistId: String, videoId: String): Boolean {
        var changed = false
        val next = playlists().map { playlist ->
            if (playlist.id != playlistId) return@map playlist
            // Removes every item with that videoId; changed is set only if the list actually
            // shrank.
            val items = playlist.items.filterNot { it.videoId == videoId }
            if (items.size != playlist.items.size) changed = true
            playlist.copy(items = items)
        }
        if (changed) savePlaylists(next)
        return changed
    }

    @Synchronized
    fun deletePlaylist(playlistId: String): Boolean {
        val current = playlists()
        val next = current.filterNot { it.id == playlistId }
        if (next.size == current.size) return false
        savePlaylists(next)
        return true
    }

    /**
     * The prefixes keep a video and a playlist that share the same id string apart.
     */
    private fun YouTubeItem.stableKey(): String? =
        videoId?.takeIf { it.isNotBlank() }?.let { "video:$it" }
            ?: playlistId?.takeIf { it.isNotBlank() }?.let { "playlist:$it" }

    private fun saveItems(key: String, items: List<YouTubeItem>) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // later reads from this store see the new value.
        prefs.edit().putString(key, itemsToJson(items).toString()).apply()
    }

    private fun savePlaylists(playlists: List<YouTubeLocalPlaylist>) {
        val array = JSONArray()
        playlists.take(MAX_PLAYLISTS).forEach { playlist ->
            array.put(
                JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("items", itemsToJson(playlist.items.take(MAX_PLAYLIST_ITEMS)))
            )
        }
        prefs.edit().putString(KEY_PLAYLISTS, array.toString()).apply()
    }

    private fun parseItems(raw: String?): List<YouTubeItem> = runCatching {
        if (raw.isNullOrBlank()) emptyList() else parseItems(JSONArray(raw))
    }.getOrDefault(emptyList())

    private fun parseItems(array: JSONArray?): List<YouTubeItem> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // optString returns an empty string for missing keys, which ifBlank turns into
                // null ids or the default labels.
                val parsed = YouTubeItem(
                    videoId = item.optString("videoId").ifBlank { null },
                    playlistId = item.optString("playlistId").ifBlank { null },
                    title = item.optString("title").ifBlank { "YouTube music" },
                    channel = item.optString("channel").ifBlank { "YouTube" },
                    thumbnail = item.optString("thumbnail"),
                    mediaType = item.optString("mediaType").ifBlank { "song" }
                )
                // Entries with neither a video nor a playlist id are dropped.
                if (parsed.stableKey() != null) add(parsed)
            }
        }
    }

    private fun itemsToJson(items: List<YouTubeItem>): JSONArray {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("videoId", item.videoId.orEmpty())
                    .put("playlistId", item.playlistId.orEmpty())
                    .put("title", item.title)
                    .put("channel", item.channel)
                    .put("thumbnail", item.thumbnail)
                    .put("mediaType", item.mediaType)
            )
        }
        return array
    }

    private companion object {
        const val PREFS_NAME = "obvatro_youtube_library"
        const val KEY_FAVORITES = "favorites_v1"
        const val KEY_PLAYLISTS = "playlists_v1"
        const val MAX_FAVORITES = 500
        const val MAX_PLAYLISTS = 100
        const val MAX_PLAYLIST_ITEMS = 500
    }
}
