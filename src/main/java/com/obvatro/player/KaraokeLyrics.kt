/*
 * Turns lyric text into timed cues. parse first reads LRC-style timestamps and, only when they
 * yield no cue, spreads the cleaned lines across the track by word count instead. cleanLines
 * removes timestamps, offset tags, metadata tags and section labels, and both the estimator and
 * stripTiming build on it. toLrc goes the other way, writing sorted cues back as timestamped lines
 * through formatLrcTime.
 */
package com.obvatro.player

object KaraokeLyrics {
    /**
     * Minutes take one to three digits and seconds exactly two, followed by an optional fraction
     * of one to three digits after a dot or colon.
     */
    private val timestampRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val offsetRegex = Regex("""(?i)\[offset:([+-]?\d+)]""")
    /**
     * Anchored to the whole line, so it only matches a line that holds nothing but the tag once
     * timestamps are removed.
     */
    private val metadataRegex = Regex("""(?i)^\[(ar|ti|al|by|re|ve|length):[^]]*]$""")
    private val sectionRegex = Regex("""(?i)^\[?(verse|chorus|bridge|intro|outro|hook|pre[- ]?chorus|post[- ]?chorus|refrain|instrumental)(?:\s+[^]]*)?]?$""")

    fun parse(source: String, durationMs: Long): KaraokeTimeline {
        val synced = parseLrc(source)
        if (synced.isNotEmpty()) return KaraokeTimeline(synced, synced = true)
        return KaraokeTimeline(estimate(source, durationMs), synced = false)
    }

    fun cleanLines(source: String): List<String> = source.lineSequence()
        .map { it.replace(timestampRegex, "").replace(offsetRegex, "").trim() }
        .filter { it.isNotBlank() && !metadataRegex.matches(it) && !sectionRegex.matches(it) }
        .toList()

    fun stripTiming(source: String): String = cleanLines(source).joinToString("\n")

    /**
     * For example, 83_456 ms gives 1 minute, 23 seconds and 45 hundredths, which is "01:23.45".
     * Negative input prints as zero.
     */
    fun formatLrcTime(ms: Long): String {
        val value = ms.coerceAtLeast(0L)
        val minutes = value / 60_000L
        val seconds = value % 60_000L / 1_000L
        val hundredths = value % 1_000L / 10L
        return "%02d:%02d.%02d".format(minutes, seconds, hundredths)
    }

    fun toLrc(cues: List<KaraokeCue>): String = cues.sortedBy { it.startMs }
        .filter { it.text.isNotBlank() }
        .joinToString("\n") { "[${formatLrcTime(it.startMs)}]${it.text.trim()}" }

    private fun parseLrc(source: String): List<KaraokeCue> {
        if (source.isBlank()) return emptyList()
        // Only the first offset tag counts; a missing or unreadable value means no shift.
        val global = offsetRegex.find(source)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
        val cues = buildList {
            for (line in source.lineSequence()) {
                val stamps = timestampRegex.findAll(line).toList()
                if (stamps.isEmpty()) continue
                val text = line.replace(timestampRegex, "").trim()
                if (text.isBlank() || metadataRegex.matches(text) || sectionRegex.matches(text)) continue
                // A line with several stamps yields one cue per stamp, all with the same text.
                for (stamp in stamps) {
                    val minutes = stamp.groupValues[1].toLongOrNull() ?: continue
                    val seconds = stamp.groupValues[2].toLongOrNull() ?: continue
                    val fractionText = stamp.groupValues[3]
                    // The fraction is scaled by its digit count: "5" is 500 ms, "45" is 450 ms and
                    // "456" is 456 ms.
                    val fractionMs = when (fractionText.length) {
                        0 -> 0L
                        1 -> (fractionText.toLongOrNull() ?: 0L) * 100L
                        2 -> (fractionText.toLongOrNull() ?: 0L) * 10L
                        else -> fractionText.take(3).padEnd(3, '0').toLongOrNull() ?: 0L
                    }
                    // A positive offset shows lines earlier and can push a start below zero, so the
                    // start is clamped to 0.
                    val start = minutes * 60_000L + seconds * 1_000L + fractionMs - global
                    add(KaraokeCue(start.coerceAtLeast(0L), text))
                }
            }
        }
        // Sorting first lets a later pass drop repeated pairs of start and text.
        return cues.sortedBy { it.startMs }.distinctBy { it.startMs to it.text }
    }

    // Without timestamps, lines are spread over the track in proportion to their word counts.
    private fun estimate(source: String, durationMs: Long): List<KaraokeCue> {
        val lines = cleanLines(source)
        if (lines.isEmpty()) return emptyList()
        // With no known duration, lines are simply placed four seconds apart.
        if (durationMs <= 0L) return lines.mapIndexed { index, text -> KaraokeCue(index * 4_000L, text) }

        // For a 200_000 ms track, leading is 8_000 clamped to 6_000 and trailing is 2_000 clamped
        // to 1_500, which leaves 192_500 usable. Each line is still given at least 500 ms.
        val leading = (durationMs * 0.04).toLong().coerceIn(0L, 6_000L)
        val trailing = (durationMs * 0.01).toLong().coerceIn(0L, 1_500L)
        val usable = (durationMs - leading - trailing).coerceAtLeast(lines.size * 500L)
        val weights = lines.map { line -> line.split(Regex("\\s+")).count { it.isNotBlank() }.coerceAtLeast(1) }
        val totalWeight = weights.sum().coerceAtLeast(1)
        var consumed = 0

        return lines.mapIndexed { index, line ->
            val start = leading + usable * consumed / totalWeight
            consumed += weights[index]
            // Keeps every start below the duration.
            KaraokeCue(start.coerceAtMost(durationMs.coerceAtLeast(1L) - 1L), line)
        }
    }
}
