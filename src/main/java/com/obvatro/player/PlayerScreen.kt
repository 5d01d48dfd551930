/*
 * Draws the full-screen player from PlaybackController.uiState and sends every transport action
 * back to the controller. The screen itself holds only view state: whether the queue replaces the
 * lyrics, which dialog is open, and a drag value for the seek bar. LyricsView turns the current
 * track's lyrics into a KaraokeLyrics timeline and lights the active line word by word as the
 * position moves. The equalizer, sleep timer and share dialogs work through ObvatroEqualizer,
 * SleepTimerController and ShareMediaGenerator, and formatTime renders every time shown here.
 */
package com.obvatro.player

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.obvatro.player.data.Catalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * At most one of these dialogs is open; null in PlayerScreen means none is.
 */
private enum class PlayerDialog { Equalizer, Sleep, Share }

/** The full player: artwork, position and seek, transport, lyrics or queue, and the extra actions. */
@Composable
fun PlayerScreen(playback: PlaybackController, catalog: Catalog, onClose: () -> Unit) {
    // Compose state, so position ticks and player events recompose the screen.
    val state = playback.uiState
    val context = LocalContext.current
    // The share task outlives its dialog, so it runs in the player's scope.
    val scope = rememberCoroutineScope()
    var showQueue by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<PlayerDialog?>(null) }
    // The seek bar's drag value while the user drags, and null otherwise; it keeps position ticks
    // from moving the thumb mid-drag.
    var seeking by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onClose) { Text("Close") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvArtwork(state.artworkUrl, state.title, Modifier.size(96.dp))
            Column(Modifier.padding(start = 14.dp)) {
                Text(state.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(state.artist)
            }
        }
        // The player seeks only once, when the drag ends. The range's upper end is clamped to at
        // least 1 so the range is not empty while the duration is 0.
        Slider(
            value = seeking ?: state.positionMs.toFloat(),
            onValueChange = { seeking = it },
            onValueChangeFinished = { seeking?.let { playback.seekTo(it.toLong()) }; seeking = null },
            valueRange = 0f..state.durationMs.coerceAtLeast(1L).toFloat()
        )
        // Example: 65,000 ms of 200,000 ms shows 1:05 / 3:20.
        Text("${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}", style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            IconButton(onClick = playback::previous) { Icon(Icons.Rounded.SkipPrevious, "Previous") }
            IconButton(onClick = playback::togglePlayPause) {
                Icon(if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play pause")
            }
            IconButton(onClick = playback::next) { Icon(Icons.Rounded.SkipNext, "Next") }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            item { TextButton(onClick = { showQueue = !showQueue }) { Text(if (showQueue) "Lyrics" else "Queue") } }
            item { TextButton(onClick = { dialog = PlayerDialog.Equalizer }) { Text("Equalizer") } }
            item { TextButton(onClick = { dialog = PlayerDialog.Sleep }) { Text("Sleep timer") } }
            item {
                // When castRememberedNow returns false, a toast says no cast session is connected.
                TextButton(onClick = {
                    if (!CastManager.castRememberedNow()) {
                        Toast.makeText(context, "No cast session is connected", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Cast") }
            }
            // Share appears only when the current item maps to a catalog Track, since the clip is
            // built from that track.
            if (state.track != null) item { TextButton(onClick = { dialog = PlayerDialog.Share }) { Text("Share") } }
        }
        if (showQueue) {
            LazyColumn(Modifier.weight(1f)) {
                // Rows call skipToQueueItem with their list position, which matches the player's
                // queue index because the list is built in the queue's order.
                itemsIndexed(state.queue) { index, item ->
                    Row(Modifier.fillMaxWidth().clickable { playback.skipToQueueItem(index) }.padding(vertical = 6.dp)) {
                        Text(
                            item.title,
                            Modifier.weight(1f),
                            fontWeight = if (index == state.currentIndex) FontWeight.Bold else FontWeight.Normal
                        )
                        Text(item.artist, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else {
            LyricsView(state, Modifier.weight(1f))
        }
    }
    // Each dialog's dismiss sets dialog back to null.
    when (dialog) {
        PlayerDialog.Equalizer -> EqualizerDialog { dialog = null }
        PlayerDialog.Sleep -> SleepTimerDialog(playback) { dialog = null }
        PlayerDialog.Share -> ShareDialog(playback, catalog, scope) { dialog = null }
        null -> Unit
    }
}

/** Karaoke lines of the current track: the active line lit word by word, plain lines otherwise. */
@Composable
private fun LyricsView(state: PlaybackController.UiState, modifier: Modifier) {
    val track = state.track
    // Parsed again only when the track or the duration changes. Synced lyrics take precedence, and
    // plain lyrics are used when the synced ones are blank.
    val timeline = remember(track?.id, state.durationMs) {
        track?.let { KaraokeLyrics.parse(it.lyricsSynced.ifBlank { it.lyrics }, state.durationMs) }
    }
    // No track, or lyrics that yield no cues, shows a plain message instead.
    if (timeline == null || timeline.cues.isEmpty()) {
        Text("No lyrics for this track", modifier)
        return
    }
    // Recomputed on every position change; only the active line is split into words.
    val active = timeline.activeIndex(state.positionMs)
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(timeline.cues) { index, cue ->
            if (index != active) {
                Text(cue.text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            } else {
                val words = cue.text.trim().split(Regex("\\s+"))
                val lit = timeline.spokenWordCount(index, state.positionMs, state.durationMs)
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append(words.take(lit).joinToString(" ")) }
                        // Example with 4 words: lit 2 gives colored "one two", a space, then
                        // "three four". With lit 0 or lit 4 no space is added, so none leads or
                        // trails.
                        if (lit in 1 until words.size) append(" ")
                        append(words.drop(lit).joinToString(" "))
                    },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun EqualizerDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Bumped after each change, so the values read back from the equalizer's store are fresh.
    var version by remember { mutableIntStateOf(0) }
    // Each read is keyed by version, so it runs again only after a change made in this dialog.
    val enabled = remember(version) { ObvatroEqualizer.isEnabled(context) }
    val selected = remember(version) { ObvatroEqualizer.selectedPreset(context) }
    val bands = remember(version) {
        // Pairs each band's slider level with the dB value to display.
        ObvatroEqualizer.labels().indices.map { ObvatroEqualizer.level(context, it) to ObvatroEqualizer.displayDb(context, it) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = { ObvatroEqualizer.reset(context); version++ }) { Text("Reset") } },
        title = { Text("Equalizer") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Enabled", Modifier.weight(1f))
                    // Each control writes to ObvatroEqualizer first and then bumps version, so
                    // every value is read back.
                    Switch(enabled, { ObvatroEqualizer.setEnabled(context, it); version++ })
                }
                Text("Preset: $selected")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(ObvatroEqualizer.presets()) { preset ->
                        FilterChip(
                            selected = selected == preset.name,
                            onClick = { ObvatroEqualizer.applyPreset(context, preset); version++ },
                            label = { Text(preset.name) }
                        )
                    }
                }
                // The format always shows a sign, for example +3.0 or -1.5 dB. Sliders run from -1
                // to 1, and every move writes and rereads all bands.
                ObvatroEqualizer.labels().forEachIndexed { index, label ->
                    Text("$label  %+.1f dB".format(bands[index].second))
                    Slider(
                        value = bands[index].first,
                        onValueChange = { ObvatroEqualizer.setLevel(context, index, it); version++ },
                        valueRange = -1f..1f
                    )
                }
            }
        }
    )
}

@Composable
private fun SleepTimerDialog(playback: PlaybackController, onDismiss: () -> Unit) {
    // Starts from the timer's current remaining time, then polls it once a second while the dialog
    // is open; leaving the composition cancels the loop.
    var remaining by remember { mutableLongStateOf(SleepTimerController.remainingMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            remaining = SleepTimerController.remainingMs()
            delay(1_000L)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = {
            if (remaining > 0L) TextButton(onClick = { SleepTimerController.cancel(); remaining = 0L }) { Text("Cancel timer") }
        },
        title = { Text("Sleep timer") },
        text = {
            Column {
                Text(if (remaining > 0L) "Pauses in ${formatTime(remaining)}" else "No timer set")
                // Each choice passes the controller to SleepTimerController and rereads the
                // remaining time at once instead of waiting for the next poll.
                listOf(1, 15, 30, 60).forEach { minutes ->
                    TextButton(onClick = {
                        SleepTimerController.set(minutes, playback)
                        remaining = SleepTimerController.remainingMs()
                    }) { Text("$minutes min") }
                }
            }
        }
    )
}

@Composable
private fun ShareDialog(playback: PlaybackController, catalog: Catalog, scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val state = playback.uiState
    // Draws nothing while there is no current Track.
    val track = state.track ?: return
    // False shares from 0 ms, and true from the position shown in the chip when Create video is
    // pressed.
    var fromPosition by remember { mutableStateOf(false) }
    // Clip length in seconds. The slider's 9 steps give 11 stops 5 s apart (10, 15 and so on up to
    // 60), and confirm sends the seconds times 1,000 as milliseconds.
    var seconds by remember { mutableFloatStateOf(30f) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                val start = if (fromPosition) state.positionMs else 0L
                ShareMediaGenerator.share(
                    context, scope, track, state.artworkUrl,
                    ShareMediaGenerator.ShareSelection(start, seconds.toLong() * 1_000L),
                    catalog.albumFor(track)
                )
            }) { Text("Create video") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Share a karaoke clip") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(!fromPosition, { fromPosition = false }, { Text("From the start") })
                    FilterChip(fromPosition, { fromPosition = true }, { Text("From ${formatTime(state.positionMs)}") })
                }
                Text("Length: ${seconds.toInt()} s")
                Slider(seconds, { seconds = it }, valueRange = 10f..60f, steps = 9)
            }
        }
    )
}

/**
 * Negative input shows as 0:00. Minutes are not wrapped into hours, so 3,700,000 ms gives 61:40.
 */
internal fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1_000L
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

