/*
 * Holds one stateless URL mapper that routes two storage hosts through one worker host, matched on
 * lowercase scheme and host.
 */
package com.obvatro.player.data

import android.net.Uri
import java.util.Locale

object MediaDelivery {
    private const val WORKER_ORIGIN = "https://worker.media.example"
    private const val AUDIO_ORIGIN = "https://audio.media.example"
    private const val ASSET_ORIGIN = "https://assets.media.example"

    // Rewrites direct storage URLs to be served through the worker origin; anything else is returned unchanged.
    fun url(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return value
        // Any exception thrown here yields the trimmed input.
        return runCatching {
            val uri = Uri.parse(value)
            // Lowercasing lets mixed-case schemes and hosts still match the lowercase origin
            // constants.
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val host = uri.host?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return@runCatching value
            if (host.isNullOrBlank()) return@runCatching value

            val origin = "$scheme://$host"
            // Leading slashes are stripped so the path follows the /music/ or /assets/ prefix
            // without a doubled slash.
            val path = uri.encodedPath.orEmpty().trimStart('/')
            val suffix = buildString {
                if (!uri.encodedQuery.isNullOrBlank()) append('?').append(uri.encodedQuery)
                if (!uri.encodedFragment.isNullOrBlank()) append('#').append(uri.encodedFragment)
            }

            // Example: path /a/b.mp3 with query x=1 on the audio origin becomes /music/a/b.mp3?x=1
            // on the worker origin.
            when (origin) {
                AUDIO_ORIGIN -> "$WORKER_ORIGIN/music/$path$suffix"
                ASSET_ORIGIN -> "$WORKER_ORIGIN/assets/$path$suffix"
                else -> value
            }
        }.getOrDefault(value)
    }
}
