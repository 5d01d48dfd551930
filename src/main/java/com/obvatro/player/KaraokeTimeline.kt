/*
 * Answers playback questions about a list of cues. activeIndex finds the current cue, cueEndMs
 * says where it ends, progress turns the position into a fraction of that span, and
 * spokenWordCount turns the fraction into a number of words to highlight. The optional offset is
 * subtracted from the position first.
 */
package com.obvatro.player

import kotlin.math.ceil

data class KaraokeTimeline(
    val cues: List<KaraokeCue>,
    val synced: Boolean
) {
    fun activeIndex(positionMs: Long, offsetMs: Long = 0L): Int {
        if (cues.isEmpty()) return -1
        val adjusted = (positionMs - offsetMs).coerceAtLeast(0L)
        // Takes the last cue that has started, so it needs starts in ascending order. Before the
        // first cue it gives -1.
        return cues.indexOfLast { it.startMs <= adjusted }
    }

    fun cueEndMs(index: Int, durationMs: Long): Long {
        if (index !in cues.indices) return durationMs.coerceAtLeast(0L)
        val next = cues.getOrNull(index + 1)?.startMs
        return when {
            next != null -> next
            // The last cue runs to the duration. If the duration is not past its start, it runs
            // four seconds instead.
            durationMs > cues[index].startMs -> durationMs
            else -> cues[index].startMs + 4_000L
        }
    }

    fun progress(index: Int, positionMs: Long, durationMs: Long, offsetMs: Long = 0L): Float {
        if (index !in cues.indices) return 0f
        val start = cues[index].startMs
        // Making the span at least 1 ms long keeps the division below from dividing by zero.
        val end = cueEndMs(index, durationMs).coerceAtLeast(start + 1L)
        val adjusted = positionMs - offsetMs
        return ((adjusted - start).toFloat() / (end - start).toFloat()).coerceIn(0f, 1f)
    }

    fun spokenWordCount(index: Int, positionMs: Long, durationMs: Long, offsetMs: Long = 0L): Int {
        val words = cues.getOrNull(index)?.text
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotBlank() }
            .orEmpty()
        if (words.isEmpty()) return 0
        val progress = progress(index, positionMs, durationMs, offsetMs)
        // Rounding up lights a word as soon as its share begins: four words at 0.3 progress gives
        // ceil(1.2), which is 2.
        return ceil(words.size * progress).toInt().coerceIn(0, words.size)
    }
}
