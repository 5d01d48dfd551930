/*
 * Builds the phone interface around one PlaybackController and one AppPreferences passed in from
 * outside. ObvatroApp loads the catalog from ObvatroRepository once, then shows a single full
 * screen: the player when open, else a settings page, else the tab layout with header, content,
 * mini player and bottom bar. The tab screens receive the catalog and report album taps back, so
 * the selected album lives in ObvatroApp and is cleared on every tab change. All playback goes
 * through PlaybackController.play with the catalog and a track list, and the mini player reads the
 * controller's Compose state.
 */
package com.obvatro.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obvatro.player.data.Album
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.ObvatroRepository

/**
 * Only primary, background, surface and their on-colors are set; every other role keeps
 * darkColorScheme's default.
 */
val ObvatroDarkColors = darkColorScheme(
    primary = Color(0xFFF56A23),
    background = Color(0xFF0D0D0F),
    onBackground = Color.White,
    surface = Color(0xFF17171B),
    onSurface = Color.White
)

/**
 * Light counterpart with the same roles set; the remaining roles come from lightColorScheme.
 */
val ObvatroLightColors = lightColorScheme(
    primary = Color(0xFFC24A0E),
    background = Color(0xFFFAF7F5),
    onBackground = Color(0xFF1A1A1D),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1D)
)

/** The phone UI: Home, Library and YouTube tabs, the settings hub, a mini player and the full player. */
@Composable
fun ObvatroApp(playback: PlaybackController, preferences: AppPreferences) {
    // One repository kept across recompositions and shared with the settings hub and the YouTube
    // tab.
    val repository = remember { ObvatroRepository() }
    // Starts as an empty Catalog, so screens render with no albums until loading finishes or
    // fails.
    var catalog by remember { mutableStateOf(Catalog()) }
    var error by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(MainTab.Home) }
    var selectedAlbum by remember { mutableStateOf<Album?>(null) }
    // Null shows the tabs; any page replaces the whole tab layout.
    var settingsPage by remember { mutableStateOf<SettingsHubPage?>(null) }
    var playerOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, so the catalog loads once when ObvatroApp enters composition. A failure
    // leaves the empty catalog and sets the message, which only HomeScreen shows.
    LaunchedEffect(Unit) {
        runCatching { repository.loadCatalog() }.onSuccess { catalog = it }.onFailure { error = it.message ?: "Could not load catalog" }
    }
    Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
        // Copied to a local so the when below can smart-cast it to non-null.
        val page = settingsPage
        // The order sets priority: an open player hides settings and tabs, and settings hide the
        // tabs. Passing null to onPage brings the tabs back.
        when {
            // Closing the player only clears the flag, so the tab, album and settings page kept
            // meanwhile come back as they were.
            playerOpen -> PlayerScreen(playback, catalog) { playerOpen = false }
            page != null -> SettingsHub(page, preferences, playback, repository, onPage = { settingsPage = it })
            else -> Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("OBVATRO", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
                    TextButton(onClick = { settingsPage = SettingsHubPage.ROOT }) { Text("Settings") }
                }
                Box(Modifier.weight(1f)) {
                    // Local copy for the smart cast in the when below.
                    val album = selectedAlbum
                    // YouTube ignores any selected album. On Home and Library, an open album
                    // replaces the tab's content until Back or a tab change clears it.
                    when {
                        tab == MainTab.YouTube -> YouTubeTab(repository)
                        album != null -> AlbumScreen(album, catalog, playback) { selectedAlbum = null }
                        tab == MainTab.Home -> HomeScreen(catalog, error, playback) { selectedAlbum = it }
                        else -> LibraryScreen(catalog, preferences, playback) { selectedAlbum = it }
                    }
                }
                // MiniPlayer draws nothing while the title is blank; tapping it opens the full
                // player.
                MiniPlayer(playback) { playerOpen = true }
                // Selecting any tab, even the current one, also closes an open album.
                NavigationBar {
                    // One item per MainTab entry, labelled with the enum constant's name as
                    // written.
                    MainTab.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = tab == entry,
                            onClick = { tab = entry; selectedAlbum = null },
                            icon = {
                                Icon(
                                    when (entry) {
                                        MainTab.Home -> Icons.Rounded.Home
                                        MainTab.Library -> Icons.Rounded.LibraryMusic
                                        MainTab.YouTube -> Icons.Rounded.VideoLibrary
                                    },
                                    null
                                )
                            },
                            label = { Text(entry.name) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeScreen(catalog: Catalog, error: String, playback: PlaybackController, onAlbum: (Album) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The error line comes first and appears only when loading failed.
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons queue the whole catalog, and with no tracks loaded
                // PlaybackController.play returns without effect. Shuffle starts at a random
                // track.
                Button(onClick = { playback.play(catalog, catalog.tracks) }) { Text("Play all") }
                OutlinedButton(onClick = { playback.play(catalog, catalog.tracks, shuffle = true) }) { Text("Shuffle") }
            }
        }
        item { Text("Albums", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // The same album rows as the list mode of LibraryScreen.
        albumRows(catalog.albums, onAlbum)
    }
}

@Composable
private fun LibraryScreen(catalog: Catalog, preferences: AppPreferences, playback: PlaybackController, onAlbum: (Album) -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // With the device library enabled, it and the album list each take weight 1f and split the
        // height evenly; otherwise the albums fill it.
        if (preferences.deviceLibraryEnabled) {
            Box(Modifier.weight(1f)) { DeviceLibrarySection(playback) }
        }
        Text("Albums", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Box(Modifier.weight(1f)) {
            // The view mode is read from preferences at composition. Grid shows two fixed columns
            // of covers, while list reuses albumRows.
            if (preferences.libraryViewMode == LibraryViewMode.GRID) {
                LazyVerticalGrid(GridCells.Fixed(2), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Album ids serve as lazy keys and must be unique within the catalog.
                    items(catalog.albums, key = { it.id }) { album ->
                        Column(Modifier.clickable { onAlbum(album) }) {
                            TvArtwork(album.coverUrl, album.title, Modifier.fillMaxWidth().size(150.dp))
                            Text(album.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(album.artist, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { albumRows(catalog.albums, onAlbum) }
            }
        }
    }
}

/**
 * Row layout shared by Home and the list mode of Library: a 56 dp cover, the title and the artist.
 * Tapping anywhere on the row opens the album.
 */
private fun LazyListScope.albumRows(albums: List<Album>, onAlbum: (Album) -> Unit) {
    items(albums, key = { it.id }) { album ->
        Row(Modifier.fillMaxWidth().clickable { onAlbum(album) }, verticalAlignment = Alignment.CenterVertically) {
            TvArtwork(album.coverUrl, album.title, Modifier.size(56.dp))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(album.title, fontWeight = FontWeight.Bold)
                Text(album.artist, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun AlbumScreen(album: Album, catalog: Catalog, playback: PlaybackController, onBack: () -> Unit) {
    // Recomputed only when the catalog object or the album id changes, for example once the
    // catalog has loaded.
    val tracks = remember(catalog, album.id) { catalog.tracksFor(album.id) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back") }
                Column {
                    Text(album.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                    Text(album.artist)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Play starts at the album's first track, and Shuffle at a random one.
                Button(onClick = { playback.play(catalog, tracks) }) { Text("Play") }
                OutlinedButton(onClick = { playback.play(catalog, tracks, shuffle = true) }) { Text("Shuffle") }
            }
        }
        // Tapping a track plays the album from that track on.
        itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
            Row(Modifier.fillMaxWidth().clickable { playback.play(catalog, tracks, startIndex = index) }.padding(vertical = 6.dp)) {
                // Shown numbers count from 1, while startIndex counts from 0.
                Text("${index + 1}", Modifier.width(28.dp))
                Text(track.name)
            }
        }
    }
}

@Composable
private fun MiniPlayer(playback: PlaybackController, onOpen: () -> Unit) {
    // Reading uiState, which is Compose state, makes this recompose on every controller update.
    val state = playback.uiState
    // A blank title, as before anything has played, hides the bar entirely.
    if (state.title.isBlank()) return
    Surface(Modifier.fillMaxWidth().clickable(onClick = onOpen), tonalElevation = 4.dp) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TvArtwork(state.artworkUrl, state.title, Modifier.size(44.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(state.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(state.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // Goes through PlaybackController, which does nothing when no controller is connected.
            IconButton(onClick = playback::togglePlayPause) {
                Icon(if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play pause")
            }
            // Moves to the next item in the controller's queue.
            IconButton(onClick = playback::next) { Icon(Icons.Rounded.SkipNext, "Next") }
        }
    }
}
