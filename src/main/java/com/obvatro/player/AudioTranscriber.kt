/*
 * Turns a device track's audio into text, preferably as timed karaoke lyrics, by feeding Android's
 * speech recognizer a decoded file instead of the microphone. transcribe checks the platform
 * gates, then, on a main-dispatched coroutine, decodes the track to raw PCM on the IO dispatcher
 * and passes that file with its format to runRecognizer. The recognizer listener gathers
 * best-hypothesis segments and, on API 34 and above, word-timed parts grouped into cues. A
 * per-session finished flag lets the finish path run at most once, so the descriptor, recognizer
 * and PCM file are released once and at most one outcome callback fires from the listener.
 */
package com.obvatro.player

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionPart
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The object's only shared state is the coroutine scope; each transcribe call gets its own
 * temporary file, recognizer and listener state, so calls do not share results.
 */
@Suppress("DEPRECATION")
object AudioTranscriber {
    /**
     * Raw PCM has no header, so the decoded file travels with the format values the recognizer
     * must be told about it.
     */
    private data class PreparedAudio(
        val file: File,
        val sampleRate: Int,
        val channelCount: Int,
        val encoding: Int
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls;
     * Main.immediate runs status callbacks and recognizer setup on the main thread, without a
     * re-dispatch when already there. The scope is never cancelled, so a running job outlives the
     * screen that started it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Performs the same two checks that transcribe performs before it starts work, so callers can
     * hide the feature instead of getting an error.
     */
    fun isSupported(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            SpeechRecognizer.isRecognitionAvailable(context)
    }

    fun transcribe(
        context: Context,
        track: DeviceTrack,
        onStatus: (String) -> Unit,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onError("Audio transcription requires Android 13 or newer.")
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onError("No speech recognition service is available on this device.")
            return
        }

        // The application context is what the coroutine, decoder and recognizer keep, so no
        // Activity is held for the length of the work.
        val appContext = context.applicationContext
        scope.launch {
            onStatus("Preparing audio for transcription…")
            // Any exception from decoding becomes null here, so every decode failure reaches the
            // caller as the one generic message below.
            val prepared = runCatching {
                withContext(Dispatchers.IO) {
                    decodeToPcm(appContext, track.contentUri, track.id)
                }
            }.getOrNull()

            if (prepared == null) {
                onError("Could not decode this audio file for transcription.")
                return@launch
            }

            // The message differs only because word timing is requested only on API 34 and above.
            onStatus(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    "Transcribing and timing words…"
                } else {
                    "Transcribing audio…"
                }
            )
            runRecognizer(appContext, prepared, track.durationMs, onStatus, onResult, onError)
        }
    }

    /**
     * Decodes the first audio track to interleaved raw PCM in a cache file and follows the
     * decoder's actual output format. It runs on the IO dispatcher and throws on any failure, and
     * its finally block releases the codec and extractor on both the success and failure paths.
     */
    private fun decodeToPcm(context: Context, uri: Uri, id: Long): PreparedAudio {
        val directory = File(context.cacheDir, "transcriptions").apply { mkdirs() }
        // Each run sweeps files older than 24 hours (86,400,000 ms), which removes files left
        // behind when an earlier run never reached its delete.
        directory.listFiles()?.forEach { file ->
            if (System.currentTimeMillis() - file.lastModified() > 24L * 60L * 60L * 1000L) {
                file.delete()
            }
        }
        // The timestamp in the name keeps two transcriptions of the same track id from writing to
        // the same file.
        val output = File(directory, "track_${id}_${System.currentTimeMillis()}.pcm")
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Picks the first track whose MIME starts with "audio/", e.g. index 1 in a file whose
            // track 0 is video.
            val audioTrack = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw IllegalStateException("No audio track")
            val format = extractor.getTrackFormat(audioTrack)
            extractor.selectTrack(audioTrack)

            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalStateException("Missing audio mime")
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            // Container values, or these defaults when a key is absent, serve only until
            // INFO_OUTPUT_FORMAT_CHANGED reports what the decoder really emits.
            var sampleRate = format.getIntegerOrDefault(MediaFormat.KEY_SAMPLE_RATE, 16_000)
            var channelCount = format.getIntegerOrDefault(MediaFormat.KEY_CHANNEL_COUNT, 1)
            // 16-bit is assumed unless the decoder's output format carries KEY_PCM_ENCODING.
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // with a 10 ms (10,000 µs) wait; the loop ends only when an output buffer carries the
            // end-of-stream flag.
            FileOutputStream(output).use { fileOutput ->
                while (!outputDone) {
                    if (!inputDone) {
                        val inputIndex = decoder.dequeueInputBuffer(10_000)
                        if (inputIndex >= 0) {
                            val inputBuffer = decoder.getInputBuffer(inputIndex)
                                ?: throw IllegalStateException("Missing codec input buffer")
                            inputBuffer.clear()
                            val size = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples; an empty
                            // buffer flagged end-of-stream makes the decoder flush its remaining
                            // output and later emit that flag on output.
                            if (size < 0) {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputDone = true
                            } else {
                                // sampleTime is -1 when no sample is available, so the timestamp
                                // is clamped to zero before queueing.
                                val presentationTimeUs = extractor.sampleTime
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    size,
                                    presentationTimeUs.coerceAtLeast(0L),
                                    0
                                )
                                extractor.advance()
                            }
                        }
                    }

                    when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outputFormat = decoder.outputFormat
                            sampleRate = outputFormat.getIntegerOrDefault(
                                MediaFormat.KEY_SAMPLE_RATE,
                                sampleRate
                            )
                            channelCount = outputFormat.getIntegerOrDefault(
                                MediaFormat.KEY_CHANNEL_COUNT,
                                channelCount
                            )
                            if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                encoding = outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            }
                        }

                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit

                        else -> if (outputIndex >= 0) {
                            val outputBuffer = decoder.getOutputBuffer(outputIndex)
                            // Codec-config buffers carry decoder setup data rather than audio, so
                            // they are not written to the file.
                            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            if (!isConfig && info.size > 0 && outputBuffer != null) {
                                // Position and limit narrow the buffer to the valid bytes, e.g.
                                // offset 0 and size 4096 of 16-bit stereo is 1024 frames.
                                outputBuffer.position(info.offset)
                                outputBuffer.limit(info.offset + info.size)
                                val bytes = ByteArray(info.size)
                                outputBuffer.get(bytes)
                                fileOutput.write(bytes)
                            }
                            // The end-of-stream buffer can still hold audio, which is why its
                            // bytes are written above before the loop is told to stop.
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            // Every dequeued output buffer must be handed back, or the decoder
                            // runs out of buffers and stalls.
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
            }
            // A file with no bytes counts as a failed decode, which transcribe reports as its
            // generic error.
            if (output.length() <= 0L) {
                throw IllegalStateException("Decoder produced no PCM")
            }
            // Clamping gives the recognizer usable values even if a format reports a nonsense rate
            // or channel count, e.g. a rate of 0 becomes 8000.
            return PreparedAudio(
                file = output,
                sampleRate = sampleRate.coerceAtLeast(8_000),
                channelCount = channelCount.coerceAtLeast(1),
                encoding = encoding
            )
        } finally {
            // stop and release are wrapped separately so a failing stop cannot skip release or the
            // extractor release.
            decoder?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            extractor.release()
            // Only an empty output is removed here; a partly written file left by an exception
            // stays until the 24-hour sweep.
            if (output.exists() && output.length() == 0L) output.delete()
        }
    }

    /**
     * Prefers the on-device recognizer when available, opens the PCM file read-only, registers the
     * listener and starts a segmented session over that file. Each early failure deletes the PCM
     * file and reports through onError. It runs on the main thread because transcribe calls it
     * from the main-dispatched coroutine.
     */
    private fun runRecognizer(
        context: Context,
        prepared: PreparedAudio,
        durationMs: Long,
        onStatus: (String) -> Unit,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val recognizer =
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
                ) {
                    SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                } else {
                    SpeechRecognizer.createSpeechRecognizer(context)
                }
            }.getOrNull()
                ?: run {
                    prepared.file.delete()
                    onError("Could not start Android speech recognition.")
                    return
                }

        // These lists and the flag are captured by the local functions and the listener and belong
        // to this one session.
        val segments = mutableListOf<String>()
        val timedCues = mutableListOf<KaraokeCue>()
        var finished = false
        val descriptor =
            runCatching {
                ParcelFileDescriptor.open(prepared.file, ParcelFileDescriptor.MODE_READ_ONLY)
            }.getOrNull() ?: run {
                recognizer.destroy()
                prepared.file.delete()
                onError("Could not open the decoded audio for transcription.")
                return
            }

        // Result priority is word-timed cues as LRC, then the plain transcript spread over
        // durationMs through KaraokeLyrics.parse and converted to LRC, then the bare transcript.
        // Resources are freed before the callback runs.
        fun finishSuccess() {
            if (finished) return
            finished = true
            val transcript = segments.joinToString("\n").trim()
            // Sorting then deduplicating on start time and text drops a cue reported twice, e.g.
            // two "hello world" cues at 1200 ms keep one.
            val uniqueCues =
                timedCues
                    .filter { it.text.isNotBlank() }
                    .sortedBy { it.startMs }
                    .distinctBy { it.startMs to it.text }
            val result =
                when {
                    uniqueCues.isNotEmpty() -> KaraokeLyrics.toLrc(uniqueCues)
                    transcript.isNotBlank() && durationMs > 0L ->
                        KaraokeLyrics.toLrc(KaraokeLyrics.parse(transcript, durationMs).cues)
                    else -> transcript
                }
            runCatching { descriptor.close() }
            recognizer.destroy()
            prepared.file.delete()
            // A blank outcome gives the same message as ERROR_NO_MATCH.
            if (result.isBlank()) {
                onError("No clear words were detected in this audio.")
            } else {
                if (uniqueCues.isNotEmpty()) {
                    onStatus("Karaoke word timing captured.")
                }
                onResult(result)
            }
        }

        // Releases the same resources as finishSuccess but reports only the message, with no
        // partial text.
        fun finishError(message: String) {
            if (finished) return
            finished = true
            runCatching { descriptor.close() }
            recognizer.destroy()
            prepared.file.delete()
            onError(message)
        }

        // Keeps the top hypothesis after whitespace cleanup and skips it only when it equals the
        // previous segment, so a repeat that is not consecutive is kept.
        fun addBest(results: Bundle) {
            val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.clean().orEmpty()
            if (text.isNotBlank() && segments.lastOrNull() != text) {
                segments.add(text)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val parts =
                    results.getParcelableArrayList(
                        SpeechRecognizer.RECOGNITION_PARTS,
                        RecognitionPart::class.java
                    ).orEmpty()
                    .filter { it.rawText.isNotBlank() }

                // Group the word-timed parts into karaoke cues of up to seven words each.
                parts.chunked(7).forEach { group ->
                    val start = group.first().timestampMillis.coerceAtLeast(0L)
                    // Each cue starts at its first part's timestamp and prefers formatted text per
                    // word; e.g. 16 parts become cues of 7, 7 and 2 words.
                    val line =
                        group.joinToString(" ") { part ->
                            part.formattedText?.takeIf { it.isNotBlank() } ?: part.rawText
                        }.clean()
                    if (line.isNotBlank()) {
                        timedCues += KaraokeCue(start, line)
                    }
                }
            }
        }

        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                onStatus("Listening to the supplied audio…")
            }

            // Segment results arrive repeatedly during a segmented session; the status count grows
            // with each new distinct segment.
            override fun onSegmentResults(segmentResults: Bundle) {
                addBest(segmentResults)
                if (segments.isNotEmpty()) {
                    onStatus("Transcribing… ${segments.size} segment${if (segments.size == 1) "" else "s"}")
                }
            }

            // The end of the segmented session is the normal completion signal for a file source.
            override fun onEndOfSegmentedSession() {
                finishSuccess()
            }

            override fun onResults(results: Bundle) {
                addBest(results)
                finishSuccess()
            }

            // An error after anything was captured still yields what was collected instead of
            // discarding it.
            override fun onError(error: Int) {
                if (segments.isNotEmpty() || timedCues.isNotEmpty()) {
                    finishSuccess()
                } else {
                    finishError(error.speechError())
                }
            }

            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            // Partial results are requested in the intent but ignored here; only segment and final
            // results are used.
            override fun onPartialResults(partialResults: Bundle) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })

        val intent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Only one hypothesis is asked for, matching addBest's use of the first entry.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // The recognizer reads audio from this descriptor, and the three extras after it
                // describe the headerless PCM it contains.
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, descriptor)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, prepared.channelCount)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, prepared.encoding)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, prepared.sampleRate)
                // Keying the segmented session on the audio source asks for results segment by
                // segment until the supplied audio ends.
                putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                    putExtra(
                        RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                        RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY
                    )
                    // Word timing fills RECOGNITION_PARTS, which addBest turns into timed cues.
                    putExtra(RecognizerIntent.EXTRA_REQUEST_WORD_TIMING, true)
                }
            }
        // A synchronous failure to start goes through finishError so the descriptor, recognizer
        // and file are still released.
        runCatching { recognizer.startListening(intent) }.onFailure {
            finishError("This device's speech recognizer could not accept the audio source.")
        }
    }

    /**
     * Trims and collapses any whitespace run to one space, e.g. "  hi \n there " becomes "hi
     * there".
     */
    private fun String.clean(): String {
        return trim().replace(Regex("\\s+"), " ")
    }

    /**
     * Maps recognizer error codes to user messages; unknown codes keep their number in the text.
     */
    private fun Int.speechError(): String {
        return when (this) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK -> "Speech recognition could not reach its service."
            SpeechRecognizer.ERROR_NO_MATCH -> "No clear words were detected in this audio."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Speech recognition is busy. Try again in a moment."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "Microphone/speech recognition permission is required."
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
                "Speech recognition is temporarily rate-limited."
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
                "The selected language is not supported by the speech recognizer."
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                "The speech recognition language model is unavailable."
            else -> "Audio transcription failed (speech error $this)."
        }
    }

    /**
     * Returns the fallback when the key is absent.
     */
    private fun MediaFormat.getIntegerOrDefault(key: String, fallback: Int): Int {
        return if (containsKey(key)) getInteger(key) else fallback
    }
}
