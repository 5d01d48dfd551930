/*
 * Shows a YouTube tab in which the user searches songs or collections through the repository and
 * keeps favorites and named playlists in a local YouTubeLibraryStore. All screen state lives in
 * remembered Compose state. The store is read only through lists cached on `version`, so every
 * handler that writes to the store then bumps `version` to force those lists to be read again.
 * Search runs on the composition's coroutine scope and replaces `results` and `message` when the
 * call finishes. The chosen section decides which input row and which list body appear.
 */
package com.obvatro.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obvatro.player.data.ObvatroRepository
import com.obvatro.player.data.YouTubeItem
import com.obvatro.player.data.YouTubeLibraryStore
import kotlinx.coroutines.launch

/**
 * The entry order here is also the order of the chips. `Library` is labelled "My playlists" rather
 * than by its name.
 */
private enum class YouTubeSection { Songs, Playlists, Favorites, Library }

/** The YouTube tab: search songs or collections, favorites and local playlists. */
@Composable
fun YouTubeTab(repository: ObvatroRepository) {
    val context = LocalContext.current
    // The store is created once and kept across recompositions. It is not rebuilt per frame.
    val store = remember { YouTubeLibraryStore(context) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var section by remember { mutableStateOf(YouTubeSection.Songs) }
    var results by remember { mutableStateOf<List<YouTubeItem>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var openPlaylistId by remember { mutableStateOf<String?>(null) }
    // Bumped after each change to the store, so lists read from it are fresh.
    var version by remember { mutableIntStateOf(0) }
    // Both lists are read again only when `version` changes. A store write that is not followed by
    // `version++` stays invisible until some later bump.
    val favorites = remember(version) { store.favorites() }
    val playlists = remember(version) { store.playlists() }

    // Only the latest request's outcome matters to the user. Each finished call overwrites
    // `results` and `message` on success and on failure alike.
    fun search() {
        // A blank query returns at once, so no request is sent and any earlier message stays.
        if (query.isBlank()) return
        // The section is captured before launching, so the call chosen is the one for the section
        // shown when Search was pressed.
        val collections = section == YouTubeSection.Playlists
        scope.launch {
            runCatching {
                // Collections are searched with the type "playlist" and songs with "song". Any
                // exception from either call lands in `onFailure` below.
                if (collections) repository.searchYouTubeCollections(query, "playlist") else repository.searchYouTube(query, "song")
            }.onSuccess { results = it; message = if (it.isEmpty()) "No results" else "" }
                .onFailure { results = emptyList(); message = it.message ?: "Search failed" }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching sections clears the results and the message but keeps the query and the
            // open playlist id.
            YouTubeSection.entries.forEach { entry ->
                FilterChip(section == entry, { section = entry; results = emptyList(); message = "" }, { Text(if (entry == YouTubeSection.Library) "My playlists" else entry.name) })
            }
        }
        if (section == YouTubeSection.Songs || section == YouTubeSection.Playlists) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("Search YouTube") }, singleLine = true)
                Button(onClick = ::search) { Text("Search") }
            }
        }
        if (section == YouTubeSection.Library) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), label = { Text("New playlist") }, singleLine = true)
                // A null from `createPlaylist` is reported with the name-or-limit message. The
                // field is cleared and the lists are refreshed either way.
                Button(onClick = {
                    message = if (store.createPlaylist(newName) == null) "Enter a name (at most 100 playlists)" else "Playlist created"
                    newName = ""
                    version++
                }) { Text("Create") }
            }
        }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
        val openPlaylist = playlists.find { it.id == openPlaylistId }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                // The open-playlist view only shows in the Library section. Its entries are keyed
                // by video id, with a missing id keyed as "".
                section == YouTubeSection.Library && openPlaylist != null -> {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { openPlaylistId = null }) { Text("Back") }
                            Text(openPlaylist.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // Clearing the id after deleting returns to the playlist list. The
                            // bump drops the deleted playlist from `playlists`.
                            TextButton(onClick = { store.deletePlaylist(openPlaylist.id); openPlaylistId = null; version++ }) { Text("Delete") }
                        }
                    }
                    items(openPlaylist.items, key = { it.videoId.orEmpty() }) { item ->
                        YouTubeRow(item) {
                            TextButton(onClick = { store.removeFromPlaylist(openPlaylist.id, item.videoId.orEmpty()); version++ }) { Text("Remove") }
                        }
                    }
                }
                // Each playlist shows its name and entry count, for example "Road trip (1)".
                // Tapping it opens that playlist.
                section == YouTubeSection.Library -> items(playlists, key = { it.id }) { playlist ->
                    Text(
                        "${playlist.name} (${playlist.items.size})",
                        Modifier.fillMaxWidth().clickable { openPlaylistId = playlist.id }.padding(vertical = 8.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
                else -> items(if (section == YouTubeSection.Favorites) favorites else results) { item ->
                    YouTubeRow(item) {
                        // Keyed on `version` and the item, so the label flips between Favorite and
                        // Unfavorite right after a toggle.
                        val favorite = remember(version, item) { store.isFavorite(item) }
                        TextButton(onClick = { store.toggleFavorite(item); version++ }) { Text(if (favorite) "Unfavorite" else "Favorite") }
                        if (item.videoId != null) {
                            // Only items with a video id get add buttons, and only for the first
                            // three playlists. A false from `addToPlaylist` shows the
                            // already-in-or-full message.
                            playlists.take(3).forEach { playlist ->
                                TextButton(onClick = {
                                    message = if (store.addToPlaylist(playlist.id, item)) "Added to ${playlist.name}" else "Already in ${playlist.name}, or it is full"
                                    version++
                                }) { Text("+ ${playlist.name}") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one result as artwork, bold title and channel. The caller's action buttons go in a row
 * beneath.
 */
@Composable
private fun YouTubeRow(item: YouTubeItem, actions: @Composable () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvArtwork(item.thumbnail, item.title, Modifier.size(56.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(item.title, fontWeight = FontWeight.Bold)
                Text(item.channel, style = MaterialTheme.typography.bodySmall)
            }
        }
        Row { actions() }
    }
}
