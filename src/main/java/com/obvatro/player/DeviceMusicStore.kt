/*
 * Keeps per-track settings for on-device music in one private SharedPreferences file: a set of
 * excluded media IDs, JSON maps from media ID to caption and to lyrics, and a library-enabled
 * flag. Each getter rereads preferences, and each setter rewrites the whole value with apply().
 * The companion builds caption and lyric text from a track, skipping the placeholder artist and
 * album names.
 */
package com.obvatro.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class DeviceMusicStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Tracks are included by default, so an ID that was never stored returns true.
     */
    fun isIncluded(mediaId: Long): Boolean = mediaId.toString() !in excludedIds()

    fun setIncluded(mediaId: Long, included: Boolean) {
        // Android forbids changing the set that getStringSet returns, so a mutable copy is edited
        // and then written back.
        val next = excludedIds().toMutableSet()
        val key = mediaId.toString()
        if (included) next.remove(key) else next.add(key)
        prefs.edit().putStringSet(KEY_EXCLUDED, next).apply()
    }

    fun restoreAll() {
        // Dropping the key makes excludedIds fall back to an empty set, so every track counts as
        // included again.
        prefs.edit().remove(KEY_EXCLUDED).apply()
    }

    /**
     * An ID with no entry returns an empty string rather than null.
     */
    fun captionFor(mediaId: Long): String = readMap(KEY_CAPTIONS).optString(mediaId.toString(), "")

    fun saveCaption(mediaId: Long, value: String) = writeMapValue(KEY_CAPTIONS, mediaId, value)

    fun lyricsFor(mediaId: Long): String = readMap(KEY_LYRICS).optString(mediaId.toString(), "")

    fun saveLyrics(mediaId: Long, value: String) = writeMapValue(KEY_LYRICS, mediaId, value)

    fun markLibraryEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isLibraryEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    private fun excludedIds(): Set<String> =
        prefs.getStringSet(KEY_EXCLUDED, emptySet()).orEmpty()

    // Stored JSON that fails to parse is treated as an empty map.
    private fun readMap(key: String): JSONObject =
        runCatching { JSONObject(prefs.getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Reads, changes and writes back the whole JSON map. A blank value deletes the entry instead
     * of storing it, so saving "  " for ID 42 removes key "42" and captionFor(42) then returns the
     * default.
     */
    private fun writeMapValue(key: String, mediaId: Long, value: String) {
        val map = readMap(key)
        val mediaKey = mediaId.toString()
        if (value.isBlank()) map.remove(mediaKey) else map.put(mediaKey, value)
        prefs.edit().putString(key, map.toString()).apply()
    }

    companion object {
        private const val PREFS = "obvatro_device_music"
        private const val KEY_EXCLUDED = "excluded_media_ids"
        private const val KEY_CAPTIONS = "captions"
        private const val KEY_LYRICS = "lyrics"
        private const val KEY_ENABLED = "enabled"

        /**
         * The title is always included. Artist and album are added only when they are non-blank
         * and not the placeholder names. The fixed footer line always comes last.
         */
        fun autoCaption(track: DeviceTrack): String = buildString {
            append("").append(track.title)
            if (track.artist.isNotBlank() && track.artist != "Unknown artist") append("").append(track.artist)
            if (track.album.isNotBlank() && track.album != "Unknown album") append("\nAlbum: ").append(track.album)
            append("\nOn-device • OBVATRO")
        }

        /**
         * Strips timing from the transcript and keeps at most its first 18 non-blank tokens as a
         * hook. The hook section is added only when some text is left.
         */
        fun captionFromTranscript(track: DeviceTrack, transcript: String): String {
            val cleanTranscript = KaraokeLyrics.stripTiming(transcript)
            val lyricHook = cleanTranscript
                .replace(Regex(""), " ")
                .trim()
                .split(*charArrayOf())
                .filter { it.isNotBlank() }
                .take(18)
                .joinToString(" ")

            return buildString {
                append("").append(track.title)
                if (track.artist.isNotBlank() && track.artist != "Unknown artist") append("").append(track.artist)
                if (lyricHook.isNotBlank()) {
                    append("").append(lyricHook)
                        .append(if (cleanTranscript.length > lyricHook.length) "" else "")
                        .append("")
                }
                append("\nOn-device • OBVATRO")
            }
        }

        /**
         * Builds an editable skeleton: the title, the artist if known, and five empty section
         * headers from Verse 1 to Final Chorus.
         */
        fun autoLyricDraft(track: DeviceTrack): String = buildString {
            append(track.title)
            if (track.artist.isNotBlank() && track.artist != "Unknown artist") append("").append(track.artist)
            append("\n\n")
            append("[Verse 1]\n\n")
            append("[Chorus]\n\n")
            append("[Verse 2]\n\n")
            append("[Bridge]\n\n")
            append("[Final Chorus]\n")
        }

        /**
         * Fills a fixed song template. Transcript tokens longer than three characters are
         * deduplicated case-insensitively and capped at 12. The first five form the chorus hook,
         * and the next four become the Verse 1 imagery.
         */
        fun composeLyrics(track: DeviceTrack, transcript: String = ""): String {
            val title = track.title.ifBlank { "This Song" }
            val artist = track.artist.takeIf { it.isNotBlank() && it != "Unknown artist" }
            val album = track.album.takeIf { it.isNotBlank() && it != "Unknown album" }
            val cleanTranscript = KaraokeLyrics.stripTiming(transcript)
            val words = cleanTranscript
                .replace(Regex(""), " ")
                .replace(Regex(""), " ")
                .trim()
                .split(*charArrayOf())
                .filter { it.length > 3 }
                .distinctBy { it.lowercase() }
                .take(12)
            // With 6 qualifying words, the hook has five words and the imagery one. With none, the
            // hook falls back to the title and the imagery falls back to the album or a fixed
            // phrase.
            val hook = words.take(5).joinToString(" ").ifBlank { title }
            val imagery = words.drop(5).take(4).joinToString(" ").ifBlank { album ?: "a light in the distance" }
            val voice = ""

            return buildString {
                // The final trim() removes this leading newline, so the text starts with the
                // title.
                append('\n').append(title).append(artist?.let { "" + it }.orEmpty())
                append("\n\n[Verse 1]\n")
                append(voice).append(" keep moving through ").append(imagery).append('\n')
                append("Holding on to every sound\n")
                append("Every turn keeps pulling closer\n")
                append("To the place where hope is found\n\n")
                append("[Pre-Chorus]\n")
                append("If the night gets quiet\n")
                append("I can still hear it calling\n\n")
                append("[Chorus]\n")
                append(hook).append('\n')
                append("Say it again, let the moment stay\n")
                append(hook).append('\n')
                append("Carry the feeling into another day\n\n")
                append("[Verse 2]\n")
                append("Pieces of the road behind me\n")
                append("Become the rhythm underneath\n")
                append("I keep writing what I'm learning\n")
                append("Into every line I breathe\n\n")
                append("[Bridge]\n")
                append("No perfect words, no final answer\n")
                append("Only what the music knows\n\n")
                append("[Final Chorus]\n")
                append(hook).append('\n')
                append("Say it again, let the moment stay\n")
                append(hook).append('\n')
                append("Carry the feeling into another day\n")
            }.trim()
        }
    }
}
