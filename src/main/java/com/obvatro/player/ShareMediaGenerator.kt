/*
 * Turns a track into a shareable MP4 clip. The cover and the track's audio are first copied into a
 * "share" cache folder. Media3 extractors then read the audio's length, the chosen clip is clamped
 * to it, one PNG frame is drawn per lyric change, and Media3 Transformer encodes those frames over
 * the clipped audio. share runs this on the caller's scope and reports each stage through a dialog
 * whose updates are posted to the main looper, so IO-thread steps may call it directly. Progress
 * runs 2–24 for inputs, 30–70 for frames and 70–99 for export, then 100 just before the share
 * sheet opens.
 */
package com.obvatro.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.obvatro.player.data.Album
import com.obvatro.player.data.Track
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Builds a short karaoke video of a track (its cover, the lyric line of each moment and the
 * chosen clip of its audio) and hands it to the share sheet.
 */
object ShareMediaGenerator {
    /** The clip of the song to share: where it starts and how long it runs. */
    data class ShareSelection(val startMs: Long, val durationMs: Long)

    /** What the share sheet needs, with the pieces it was made from. */
    data class ShareAssets(
        val video: File,
        val cover: File,
        val audio: File,
        val frames: List<Pair<File, Long>>,
        val startMs: Long,
        val endMs: Long,
    )

    /** A progress dialog that may be updated from any thread. */
    class ShareProgressDialog(context: Context) {
        /**
         * Posting through a main-looper handler lets update and dismiss be called from the IO
         * dispatcher without touching the dialog off the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * The dialog is shown as soon as the object is built, and setCancelable(false) leaves
         * dismiss as the only way to close it.
         */
        private val dialog: AlertDialog = AlertDialog.Builder(context)
            .setTitle("Share video")
            .setMessage("Preparing…")
            .setCancelable(false)
            .show()

        fun update(percent: Int, message: String) {
            // The percent is clamped before display, so 120 shows as 100% and -5 shows as 0%.
            handler.post { dialog.setMessage("${percent.coerceIn(0, 100)}% · $message") }
        }

        fun dismiss() {
            // Messages posted to one handler run in order, so an update posted just before dismiss
            // still runs first.
            handler.post { dialog.dismiss() }
        }
    }

    /**
     * Side in pixels of the square cover and of every frame.
     */
    private const val FRAME_SIZE = 720

    /** Starts preparing and sharing [track] with a progress dialog; returns the running job. */
    fun share(context: Context, scope: CoroutineScope, track: Track, artworkUrl: String?, selection: ShareSelection, album: Album?): Job {
        // The dialog is created before the coroutine starts, so it is showing before the first
        // progress step arrives.
        val dialog = ShareProgressDialog(context)
        // Cancelling the returned job during export reaches the cancellation handler in
        // exportVideoSegments, which stops the transformer.
        return scope.launch { startShareTask(context, track, artworkUrl, selection, dialog, album) }
    }

    suspend fun prepareShareAssets(
        context: Context,
        track: Track,
        artworkUrl: String?,
        selection: ShareSelection,
        onProgress: (Int, String) -> Unit,
    ): ShareAssets {
        val directory = File(context.cacheDir, "share").apply { mkdirs() }
        // Each run of characters outside ASCII letters and digits becomes one underscore, and the
        // result is trimmed and cut to 40 characters. "Héllo, World!" becomes "H_llo_World", and a
        // name of only symbols becomes "track". Shares of the same track reuse these file names.
        val safeName = track.name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(40).ifBlank { "track" }
        val cover = File(directory, "$safeName-cover.png")
        // The audio file has no extension because the container is found by sniffing in
        // mediaDurationMs, not by its name.
        val audio = File(directory, "$safeName-audio")
        val (frames, startMs, endMs) = withContext(Dispatchers.IO) {
            onProgress(2, "Preparing cover…")
            prepareShareInputs(context, artworkUrl, cover, track, audio, onProgress)
            onProgress(24, "Reading song length…")
            val totalMs = shareDurationMs(audio)
            // A length of zero means no extractor could determine it, so the share stops before
            // any frames are drawn.
            if (totalMs <= 0L) throw IOException("Could not read the length of this song.")
            // The start is clamped so at least one second remains when the song is longer than
            // that. For example, with total 200_000 ms, a requested start of 250_000 becomes
            // 199_000.
            val startMs = selection.startMs.coerceIn(0L, (totalMs - 1_000L).coerceAtLeast(0L))
            // The clip lasts at least one second and is capped at the song's end. Continuing the
            // example, a 30_000 ms request gives end = min(229_000, 200_000) = 200_000, a
            // one-second clip.
            val endMs = (startMs + selection.durationMs.coerceAtLeast(1_000L)).coerceAtMost(totalMs)
            // Synced lyrics are preferred, and plain lyrics are used only when the synced text is
            // blank.
            val timeline = KaraokeLyrics.parse(track.lyricsSynced.ifBlank { track.lyrics }, totalMs)
            Triple(buildShareFrames(directory, safeName, cover, track, timeline, startMs, endMs, totalMs, onProgress), startMs, endMs)
        }
        onProgress(70, "Exporting video…")
        // The previous export is removed, so a failed export cannot leave an older video behind
        // under this name.
        val video = File(directory, "$safeName.mp4").apply { delete() }
        // The transformer is built, started and polled on the main thread, whose looper also
        // delivers its listener callbacks.
        withContext(Dispatchers.Main) {
            // Export percent is squeezed into 70–99. For example, 50% gives 70 + 1450 / 100 = 84.
            exportVideoSegments(frames, startMs, endMs, audio, context, video) { percent ->
                onProgress(70 + percent * 29 / 100, "Exporting video… $percent%")
            }
        }
        // Besides the video, the assets keep the intermediate files and the clamped clip bounds.
        return ShareAssets(video, cover, audio, frames, startMs, endMs)
    }

    fun launchShareSheet(context: Context, track: Track, albumArtist: String, assets: ShareAssets) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured with paths covering the share folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", assets.video)
        val send = Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, "${track.name} · $albumArtist, on OBVATRO")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, "Share video")
        // Starting an activity from a non-Activity context requires NEW_TASK. startShareTask
        // passes the caller's context here, not the application context.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** Writes [cover] as a square PNG of the artwork, or a plain tile when there is none. */
    fun normalizeCover(context: Context, artworkUrl: String?, cover: File) {
        // A temporary download sits beside the cover and is deleted whether or not decoding
        // succeeded.
        val source = File(cover.parentFile, cover.name + ".src")
        // Any download or decode failure becomes null, so the cover falls back to the plain tile
        // instead of failing the share.
        val decoded = artworkUrl?.takeIf { it.isNotBlank() }?.let { url ->
            runCatching { copySource(context, url, source); BitmapFactory.decodeFile(source.absolutePath) }.getOrNull()
        }
        source.delete()
        val square = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(square)
        canvas.drawColor(Color.rgb(0x17, 0x17, 0x1B))
        if (decoded != null) {
            // This is a centre crop to the shorter side. For example, 1000×600 gives side 600,
            // left 200 and top 0, which is then scaled to 720×720.
            val side = minOf(decoded.width, decoded.height)
            val left = (decoded.width - side) / 2
            val top = (decoded.height - side) / 2
            canvas.drawBitmap(decoded, Rect(left, top, left + side, top + side), Rect(0, 0, FRAME_SIZE, FRAME_SIZE), Paint(Paint.FILTER_BITMAP_FLAG))
            decoded.recycle()
        }
        // The quality argument is ignored for PNG, which is lossless.
        FileOutputStream(cover).use { square.compress(Bitmap.CompressFormat.PNG, 100, it) }
        square.recycle()
    }

    /** Copies an http(s), content or file source into [audio]. */
    fun copySource(context: Context, url: String, audio: File) {
        val uri = Uri.parse(url)
        // The scheme is lowercased so that "HTTPS" or "File" still match.
        val input: InputStream = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 20_000
                connection.readTimeout = 60_000
                connection.instanceFollowRedirects = true
                // Reading responseCode sends the request. Any non-2xx status disconnects and fails
                // before anything is written.
                val code = connection.responseCode
                if (code !in 200..299) {
                    connection.disconnect()
                    throw IOException("Could not download the song (HTTP $code).")
                }
                // This wrapper makes closing the stream also disconnect the connection.
                ConnectionInputStream(connection, connection.inputStream)
            }
            "file" -> FileInputStream(uri.path.orEmpty())
            "content", "android.resource" -> context.contentResolver.openInputStream(uri)
            else -> null
        } ?: throw IOException("This song's audio can't be opened.")
        // FileOutputStream truncates, so a previous copy of the same track is replaced.
        input.use { source -> FileOutputStream(audio).use { source.copyTo(it) } }
        if (audio.length() == 0L) throw IOException("This song's audio is empty.")
    }

    /** Length in milliseconds of a media file, read by Media3's extractors; 0 when unknown. */
    fun mediaDurationMs(audio: File): Long {
        // This is set only by the seekMap callback, so it stays unset until an extractor learns
        // the length.
        var durationUs = C.TIME_UNSET
        val output = object : ExtractorOutput {
            // Samples are thrown away, since only the seek map matters here.
            override fun track(id: Int, type: Int): TrackOutput = DiscardingTrackOutput()
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) {
                durationUs = seekMap.durationUs
            }
        }
        // The holder receives the byte position when the extractor asks for a seek.
        val holder = PositionHolder()
        // The extractor is kept across reopenings, so sniffing and init happen only on the first
        // pass.
        var extractor: Extractor? = null
        var position = 0L
        try {
            // Each pass opens the file at position. A RESULT_SEEK sets a new position and the file
            // is reopened there on the next pass.
            while (durationUs == C.TIME_UNSET) {
                val source = FileDataSource()
                try {
                    // The returned length is the number of bytes from position to the end, which
                    // is passed on as the input's end offset.
                    val length = source.open(DataSpec.Builder().setUri(Uri.fromFile(audio)).setPosition(position).build())
                    val input = DefaultExtractorInput(source, position, position + length)
                    // The first extractor that recognises the file reads it until it knows the length.
                    val active = extractor ?: DefaultExtractorsFactory().createExtractors().firstOrNull { candidate ->
                        input.resetPeekPosition()
                        // A sniff that throws counts as not recognising the file.
                        runCatching { candidate.sniff(input) }.getOrDefault(false)
                    }?.also {
                        // The peek position is reset so init and read start from the bytes that
                        // sniffing only peeked at.
                        input.resetPeekPosition()
                        it.init(output)
                        extractor = it
                    } ?: return 0L
                    var result = Extractor.RESULT_CONTINUE
                    // Reading stops when the length becomes known, the extractor asks for a seek,
                    // or the input ends.
                    while (result == Extractor.RESULT_CONTINUE && durationUs == C.TIME_UNSET) result = active.read(input, holder)
                    // Reaching the end without a seek map duration leaves durationUs unset, so 0
                    // is returned.
                    if (result == Extractor.RESULT_END_OF_INPUT) break
                    if (result == Extractor.RESULT_SEEK) position = holder.position
                } finally {
                    source.close()
                }
            }
        } finally {
            // The extractor is released even when opening or reading throws.
            extractor?.release()
        }
        // Microseconds are converted to milliseconds, so 183_456_789 µs becomes 183_456 ms.
        return if (durationUs == C.TIME_UNSET) 0L else durationUs / 1_000L
    }

    /**
     * Square frames of the cover with the karaoke line of each moment between [startMs] and
     * [endMs]: a new frame wherever a line starts, each paired with how long it shows.
     */
    fun buildVisualFrames(
        directory: File,
        safeName: String,
        cover: File,
        title: String,
        timeline: KaraokeTimeline,
        startMs: Long,
        endMs: Long,
        totalMs: Long,
        onFrame: (Int, Int) -> Unit,
    ): List<Pair<File, Long>> {
        // Cut points are the start, each cue start strictly inside the clip, and the end, with
        // duplicates removed. For example, start 10_000, end 20_000 and cues at 5_000, 12_000 and
        // 20_000 give [10_000, 12_000, 20_000], which is two frames of 2_000 and 8_000 ms.
        val cuts = (listOf(startMs) + timeline.cues.map { it.startMs }.filter { it in (startMs + 1) until endMs } + endMs).distinct().sorted()
        // Decoding may return null, in which case frames are drawn without the cover.
        val background = BitmapFactory.decodeFile(cover.absolutePath)
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 34f; textAlign = Paint.Align.CENTER }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xF5, 0x6A, 0x23); textSize = 46f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        val nextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; textSize = 34f; textAlign = Paint.Align.CENTER }
        val count = cuts.size - 1
        return (0 until count).map { index ->
            val at = cuts[index]
            // The line that is active at the cut's start is shown for that frame's whole duration.
            // An index with no cue draws no text.
            val active = timeline.activeIndex(at)
            val frame = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frame)
            if (background != null) canvas.drawBitmap(background, null, Rect(0, 0, FRAME_SIZE, FRAME_SIZE), null)
            // The dark layer is drawn after the cover and before the text, so only the picture is
            // dimmed.
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.drawText(title, FRAME_SIZE / 2f, 80f, titlePaint)
            timeline.cues.getOrNull(active)?.let { canvas.drawText(it.text, FRAME_SIZE / 2f, FRAME_SIZE / 2f, linePaint) }
            // The following line is drawn 70 px below the current one.
            timeline.cues.getOrNull(active + 1)?.let { canvas.drawText(it.text, FRAME_SIZE / 2f, FRAME_SIZE / 2f + 70f, nextPaint) }
            // The index is zero-padded to three digits, for example frame-007.png.
            val file = File(directory, "$safeName-frame-${"%03d".format(index)}.png")
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            frame.recycle()
            // onFrame reports 1-based counts, so the last call passes count, count.
            onFrame(index + 1, count)
            // Each frame lasts until the next cut, so the durations add up to endMs − startMs.
            file to (cuts[index + 1] - at)
        }.also { background?.recycle() }
    }

    private suspend fun startShareTask(
        context: Context,
        track: Track,
        artworkUrl: String?,
        selection: ShareSelection,
        dialog: ShareProgressDialog,
        album: Album?
    ) {
        // Failures from any step, including export errors, end here with a toast instead of the
        // share sheet.
        val result = try {
            prepareShareAssets(
                context = context.applicationContext,
                track = track,
                artworkUrl = artworkUrl,
                selection = selection,
                onProgress = dialog::update
            )
        } catch (error: Throwable) {
            dialog.dismiss()
            Toast.makeText(
                context,
                error.message?.takeIf { it.isNotBlank() } ?: "Could not prepare the share video. Please try again.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Both calls are posted in order, so "Ready to share" is set before the dialog closes.
        dialog.update(100, "Ready to share")
        dialog.dismiss()
        launchShareSheet(
            context = context,
            track = track,
            albumArtist = album?.artist ?: "OBVATRO",
            assets = result
        )
    }

    private fun prepareShareInputs(
        context: Context,
        artworkUrl: String?,
        cover: File,
        track: Track,
        audio: File,
        onProgress: (Int, String) -> Unit,
    ) {
        // Cover problems fall back to a plain tile, but audio problems throw and end the share.
        normalizeCover(context, artworkUrl, cover)
        onProgress(12, "Loading song audio…")
        copySource(context, track.fileUrl, audio)
    }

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
        buildVisualFrames(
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
                // With 10 frames, frame 5 reports 30 + 5 × 40 / 10 = 50 and the last frame reports
                // 70. coerceAtLeast keeps a zero total from dividing by zero.
                onProgress(progress, "Rendering karaoke frames… $current/$total")
            },
        )

    private suspend fun exportVideoSegments(
        visualFrames: List<Pair<File, Long>>,
        startPositionMs: Long,
        endPositionMs: Long,
        audioFile: File,
        context: Context,
        outputFile: File,
        onProgress: (Int) -> Unit,
    ) {
        // This suspends until the transformer's listener resumes it with success or with the
        // export error.
        suspendCancellableCoroutine<Unit> { continuation ->
            val imageItems = visualFrames.map { (file, durationMs) ->
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(file))
                        .setImageDurationMs(durationMs)
                        .build(),
                ).setFrameRate(30).build()
            }
            // The frames play back to back as one video sequence.
            val mergedVideoSequence = EditedMediaItemSequence.withVideoFrom(imageItems)
            // The audio is clipped to the same bounds as the frames, so both sequences run for
            // endMs − startMs.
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
            // This is lateinit because progressPoll refers to the transformer built after it. The
            // poll is posted only after build and start.
            lateinit var transformer: Transformer
            // Polls the transformer's progress on the main thread until the export is no longer running.
            val progressPoll = object : Runnable {
                override fun run() {
                    // Polling stops once the continuation has been resumed or cancelled.
                    if (!continuation.isActive) return
                    val state = transformer.getProgress(progressHolder)
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        onProgress(progressHolder.progress)
                    }
                    // Polling repeats every 350 ms and stops once the transformer reports that no
                    // export is running.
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
                        // Polling stops before resuming, so no progress arrives after completion.
                        mainHandler.removeCallbacks(progressPoll)
                        // This 100 maps to 99 overall; startShareTask reports the final 100.
                        onProgress(100)
                        // The isActive check skips resuming a continuation that cancellation has
                        // already completed.
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        mainHandler.removeCallbacks(progressPoll)
                        // Any partly written output is deleted on error.
                        outputFile.delete()
                        if (continuation.isActive) continuation.resumeWithException(exportException)
                    }
                })
                .build()
            // The cancellation handler may run on any thread, so cleanup is posted to the main
            // looper that the transformer uses.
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
            // Start is called only after the listener and the cancellation handler are in place,
            // so no outcome is missed.
            transformer.start(composition, outputFile.absolutePath)
            mainHandler.post(progressPoll)
        }
    }

    private fun shareDurationMs(audio: File): Long =
        mediaDurationMs(audio)

    private class ConnectionInputStream(
        private val connection: HttpURLConnection,
        input: InputStream,
    ) : FilterInputStream(input) {
        override fun close() {
            // Errors from closing the stream are ignored so that disconnect always runs.
            runCatching { super.close() }
            connection.disconnect()
        }
    }
}
