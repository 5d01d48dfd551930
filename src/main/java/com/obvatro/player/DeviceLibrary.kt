/*
 * Shows the phone's own music inside the Library tab and lets the user exclude, restore, caption
 * and write lyrics for each track. DeviceLibrarySection asks for audio permission first, and only
 * then scans through OnDeviceMusicScanner into a list held in Compose state. Every change made
 * through DeviceMusicStore bumps a scan counter so that the list is rebuilt from the store:
 * include or exclude, restore all, and closing the details dialog. To play, a group of tracks is
 * turned into a Catalog and handed to PlaybackController.
 */
package com.obvatro.player

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/** On-device music in the Library tab: permission, scan, browse by songs, albums or folders. */
@Composable
fun DeviceLibrarySection(playback: PlaybackController) {
    val context = LocalContext.current
    // Remembered so that scans, the buttons and the details dialog all share one store across
    // recompositions.
    val store = remember { DeviceMusicStore(context) }
    // Starts from the permission already held, so a user who granted it earlier skips the request
    // screen; the launcher below then updates it from the system's answer.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, audioPermission) == PackageManager.PERMISSION_GRANTED)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Incremented after each change to the store. As the key of the LaunchedEffect below it reruns
    // the scan, so the list keeps up with include flags, captions and lyrics.
    var scans by remember { mutableIntStateOf(0) }
    var tracks by remember { mutableStateOf<List<DeviceTrack>>(emptyList()) }
    // Empty means no error. A failed scan keeps the previous tracks and only replaces this
    // message.
    var error by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(DeviceBrowseMode.SONGS) }
    // The track whose details dialog is open, or null when none is.
    var detail by remember { mutableStateOf<DeviceTrack?>(null) }
    // The early return comes before the LaunchedEffect, so no scan starts until access is granted.
    // Once granted turns true, the effect enters the composition with the current counter and
    // scans.
    if (!granted) {
        Column {
            Text("On-device music needs access to your audio files.")
            Button(onClick = { permission.launch(audioPermission) }) { Text("Allow access") }
        }
        return
    }
    LaunchedEffect(scans) {
        runCatching { OnDeviceMusicScanner.scan(context, store) }
            .onSuccess { tracks = it; error = "" }
            .onFailure { error = it.message ?: "Could not read on-device music" }
    }
    // Excluded tracks stay listed but leave the playable catalog.
    fun play(group: List<DeviceTrack>, start: DeviceTrack? = null) {
        val catalog = OnDeviceMusicScanner.asCatalog(group)
        // The catalog's ids carry a prefix on the device id. When no catalog track has the
        // prefixed id of start, indexOfFirst gives -1 and coerceAtLeast(0) plays from the first
        // track.
        val index = catalog.tracks.indexOfFirst { it.id == "device-track-${start?.id}" }.coerceAtLeast(0)
        // An empty group reaches PlaybackController.play, which returns without touching the
        // queue.
        playback.play(catalog, catalog.tracks, startIndex = index)
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Text("On-device music", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per browse mode; the label turns a constant name such as SONGS into
                // Songs.
                DeviceBrowseMode.entries.forEach { entry ->
                    FilterChip(mode == entry, { mode = entry }, { Text(entry.name.lowercase().replaceFirstChar(Char::uppercase)) })
                }
            }
            Row {
                TextButton(onClick = { play(tracks) }) { Text("Play all") }
                // Rescans after restoring so the list shows the restored include state.
                TextButton(onClick = { store.restoreAll(); scans++ }) { Text("Restore all") }
            }
        }
        if (mode == DeviceBrowseMode.SONGS) {
            // Lazy keys must be unique within the list, so each scanned track needs a distinct id.
            items(tracks, key = { it.id }) { track ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping a song plays the whole scanned list starting at that song, not just
                    // the one song.
                    Column(Modifier.weight(1f).clickable { play(tracks, track) }) {
                        Text(track.title, fontWeight = FontWeight.Bold)
                        Text(track.artist + if (track.inLibrary) "" else " · excluded", style = MaterialTheme.typography.bodySmall)
                    }
                    // Flips inclusion in the store, then rescans so that inLibrary and the Exclude
                    // or Include label follow.
                    TextButton(onClick = { store.setIncluded(track.id, !track.inLibrary); scans++ }) {
                        Text(if (track.inLibrary) "Exclude" else "Include")
                    }
                    TextButton(onClick = { detail = track }) { Text("Details") }
                }
            }
        } else {
            // groupBy keeps keys in the order in which each album or folder first appears, and
            // each name appears once. That makes the names unique row keys, and getValue below
            // always finds its group.
            val groups = tracks.groupBy { if (mode == DeviceBrowseMode.ALBUMS) it.album else it.folder }
            items(groups.keys.toList(), key = { it }) { name ->
                Row(Modifier.fillMaxWidth().clickable { play(groups.getValue(name)) }, verticalAlignment = Alignment.CenterVertically) {
                    // The whole row plays its album or folder as one group, starting from its
                    // first track.
                    Text(name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("${groups.getValue(name).size} songs", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Save and Cancel both go through this callback, which closes the dialog and rescans so that
    // saved captions and lyrics show in the list.
    detail?.let { track -> DeviceTrackDialog(track, store) { detail = null; scans++ } }
}

/** A track's caption and lyrics: edit and save, start from a draft, or transcribe the audio. */
@Composable
private fun DeviceTrackDialog(track: DeviceTrack, store: DeviceMusicStore, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // A blank stored caption opens with autoCaption's suggestion; nothing is written to the store
    // until Save.
    var caption by remember { mutableStateOf(track.caption.ifBlank { DeviceMusicStore.autoCaption(track) }) }
    var lyrics by remember { mutableStateOf(track.lyrics) }
    var status by remember { mutableStateOf("") }
    // Holds the latest transcription and stays empty until Transcribe succeeds. Until then,
    // Compose lyrics works from an empty transcript and Caption from transcript stays hidden.
    var transcript by remember { mutableStateOf("") }
    // Save writes caption and lyrics together. Cancel and tapping outside write nothing from the
    // fields, though a finished transcription has already saved its lyrics.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                store.saveCaption(track.id, caption)
                store.saveLyrics(track.id, lyrics)
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(track.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(caption, { caption = it }, label = { Text("Caption") })
                TextButton(onClick = { caption = DeviceMusicStore.autoCaption(track) }) { Text("Auto caption") }
                OutlinedTextField(lyrics, { lyrics = it }, label = { Text("Lyrics") }, minLines = 3)
                Row {
                    TextButton(onClick = { lyrics = DeviceMusicStore.autoLyricDraft(track) }) { Text("Lyric draft") }
                    TextButton(onClick = { lyrics = DeviceMusicStore.composeLyrics(track, transcript) }) { Text("Compose lyrics") }
                }
                // The button appears only when AudioTranscriber reports support on this device.
                // Its result replaces the lyrics field and is saved at once, without waiting for
                // Save, while progress and errors go to status.
                if (AudioTranscriber.isSupported(context)) {
                    TextButton(onClick = {
                        AudioTranscriber.transcribe(
                            context, track,
                            onStatus = { status = it },
                            onResult = {
                                transcript = it
                                lyrics = it
                                store.saveLyrics(track.id, it)
                                status = "Lyrics saved from the transcript."
                            },
                            onError = { status = it }
                        )
                    }) { Text("Transcribe") }
                }
                if (transcript.isNotBlank()) {
                    TextButton(onClick = { caption = DeviceMusicStore.captionFromTranscript(track, transcript) }) { Text("Caption from transcript") }
                }
                // Shows transcription progress, the saved notice or an error, and is hidden while
                // empty.
                if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}
