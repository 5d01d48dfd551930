package com.obvatro.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the export finishes. An export error is rethrown here, and cancelling the
 * coroutine cancels the export and deletes the partial output.
 */
private suspend fun exportVideoSegments(
    visualFrames: List<Pair<File, Long>>,
    startPositionMs: Long,
    endPositionMs: Long,
    audioFile: File,
    context: Context,
    outputFile: File,
    onProgress: (Int) -> Unit,
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        val imageItems = visualFrames.map { (file, durationMs) ->
            EditedMediaItem.Builder(
                MediaItem.Builder()
                    .setUri(Uri.fromFile(file))
                    .setImageDurationMs(durationMs)
                    .build(),
            ).setFrameRate(30).build()
        }
        // The images play back to back, each shown for its paired duration at 30 fps.
        val mergedVideoSequence = EditedMediaItemSequence.withVideoFrom(imageItems)
        // Only the startPositionMs to endPositionMs window of the audio is used, so the video
        // length should match that span.
        val clippedAudioSequence = EditedMediaItemSequence.withAudioFrom(
            listOf(
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(audioFile))
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(startPositionMs)
                                .setEndPositionMs(endPositionMs)
                                .build(),
                        )
                        .build(),
                ).build(),
            ),
        )
        val composition = Composition.Builder(mergedVideoSequence, clippedAudioSequence).build()
        val mainHandler = Handler(Looper.getMainLooper())
        val progressHolder = ProgressHolder()
        // This is lateinit because progressPoll captures the transformer before it is built.
        lateinit var transformer: Transformer
        // Polls the transformer's progress on the main thread until the export is no longer running.
        val progressPoll = object : Runnable {
            override fun run() {
                // Stops polling once the coroutine has been resumed or cancelled.
                if (!continuation.isActive) return
                val state = transformer.getProgress(progressHolder)
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    onProgress(progressHolder.progress)
                }
                // Re-polls every 350 ms. NOT_STARTED means no export is running, so the loop ends
                // there.
                if (state != Transformer.PROGRESS_STATE_NOT_STARTED) mainHandler.postDelayed(this, 350)
            }
        }
        transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(object : Transformer.Listener {
                override fun onCompleted(
                    composition: Composition,
                    exportResult: ExportResult,
                ) {
                    mainHandler.removeCallbacks(progressPoll)
                    // Reports 100 explicitly because the last polled value can be lower.
                    onProgress(100)
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException,
                ) {
                    mainHandler.removeCallbacks(progressPoll)
                    // Removes the partial output so a failed export leaves no file behind.
                    outputFile.delete()
                    if (continuation.isActive) continuation.resumeWithException(exportException)
                }
            })
            .build()
        // Cancellation may be invoked from another thread, so the cleanup is posted to the main
        // thread, where polling runs.
        continuation.invokeOnCancellation {
            mainHandler.post(
                object : Runnable {
                    override fun run() {
                        mainHandler.removeCallbacks(progressPoll)
                        transformer.cancel()
                        outputFile.delete()
                    }
                },
            )
        }
        transformer.start(composition, outputFile.absolutePath)
        // Polling starts after start() so the first poll sees a running export instead of
        // NOT_STARTED.
        mainHandler.post(progressPoll)
    }
}
