package com.obvatro.player

import android.content.Context
import com.obvatro.player.data.Track
import java.io.File

private fun prepareShareInputs(
    context: Context,
    artworkUrl: String?,
    cover: File,
    track: Track,
    audio: File,
    onProgress: (Int, String) -> Unit,
) {
    // The cover is prepared first. Progress then reports 12% before the audio copy begins.
    ShareMediaGenerator.normalizeCover(context, artworkUrl, cover)
    onProgress(12, "Loading song audio…")
    ShareMediaGenerator.copySource(context, track.fileUrl, audio)
}
