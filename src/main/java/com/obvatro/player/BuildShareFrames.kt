package com.obvatro.player

import com.obvatro.player.data.Track
import java.io.File

private fun buildShareFrames(
    directory: File,
    safeName: String,
    cover: File,
    track: Track,
    timeline: KaraokeTimeline,
    startMs: Long,
    endMs: Long,
    totalMs: Long,
    onProgress: (Int, String) -> Unit,
): List<Pair<File, Long>> =
    ShareMediaGenerator.buildVisualFrames(
        directory,
        safeName,
        cover,
        track.name,
        timeline,
        startMs,
        endMs,
        totalMs,
        { current, total ->
            // Frame rendering covers the 30–70% span of the overall progress.
            val progress = 30 + (current * 40 / total.coerceAtLeast(1))
            // Frame 10 of 20 gives 30 + 400 / 20 = 50. With total 0, coerceAtLeast(1) prevents
            // division by zero.
            onProgress(progress, "Rendering karaoke frames… $current/$total")
        },
    )
