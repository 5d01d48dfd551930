/*
 * Hosts a television UI in Compose: the activity creates AppPreferences and a PlaybackController,
 * wraps TvApp in a fixed dark color scheme, and ties the controller's connection to its lifecycle.
 * TvApp loads the catalog once and switches between an error message, an album screen and the home
 * list, based on its own remembered state. Every play button, track row and now-playing control
 * drives the same PlaybackController passed down from the activity. The now-playing bar reads the
 * controller's uiState to show the title, artist, artwork and the play or pause icon.
 */
package com.obvatro.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.obvatro.player.data.Album
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.ObvatroRepository
import com.obvatro.player.data.Track

class ObvatroTvActivity : ComponentActivity() {
    /**
     * Both are lateinit and assigned in onCreate, so they must not be touched before it runs.
     */
    private lateinit var preferences: AppPreferences
    private lateinit var playback: PlaybackController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(this)
        // The controller receives the application context, not the activity.
        playback = PlaybackController(applicationContext, preferences)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFF56A23),
                    background = Color(0xFF0D0D0F),
                    onBackground = Color.White,
                    surface = Color(0xFF17171B),
                    onSurface = Color.White
                )
            ) {
                TvApp(playback)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // connect runs on every start, while disconnect waits for onDestroy.
        playback.connect()
    }

    override fun onDestroy() {
        // Disconnects before the superclass tears down the activity.
        playback.disconnect()
        super.onDestroy()
    }
}

@Composable
fun TvApp(playback: PlaybackController) {
    // The repository and screen state are remembered, so they last as long as TvApp stays in
    // composition.
    val repository = remember { ObvatroRepository() }
    // Starts as an empty Catalog, so the buttons and lists work on empty data until loading
    // finishes.
    var catalog by remember { mutableStateOf(Catalog()) }
    var error by remember { mutableStateOf("") }
    var selectedAlbum by remember { mutableStateOf<Album?>(null) }
    // Keyed on Unit, the load runs once when TvApp enters composition, and a failure stores the
    // exception message or a fallback text.
    LaunchedEffect(Unit) {
        runCatching { repository.loadCatalog() }.onSuccess { catalog = it }.onFailure { error = it.message ?: "Could not load catalog" }
    }
    Surface(Modifier.fillMaxSize()) {
        // A non-blank error takes priority over both the album view and the catalog view.
        if (error.isNotBlank()) Box(Modifier.fillMaxSize(), Alignment.Center) { Text(error) } else if (selectedAlbum != null) {
            // An open album replaces the catalog screen until the user goes back
            TvAlbumScreen(selectedAlbum!!, catalog, playback) { selectedAlbum = null }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 34.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                item { Text("Obvatro") }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Play uses all catalog tracks sorted by name, while Shuffle passes them
                        // in catalog order with shuffling requested.
                        Button(onClick = { playback.play(catalog, catalog.tracks.sortedBy { it.name }) }) { Text("Play") }
                        OutlinedButton(onClick = { playback.play(catalog, catalog.tracks, shuffle = true) }) { Text("Shuffle") }
                    }
                }
                item {
                    Text("Albums", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        // Album ids serve as lazy-list keys, so they must be unique within the
                        // catalog.
                        items(catalog.albums, key = { it.id }) { album ->
                            AlbumCard(album) {
                                // Setting the album swaps the whole screen on the next
                                // recomposition.
                                selectedAlbum = album
                            }
                        }
                    }
                }
                // The now-playing bar is the last list item, so it scrolls with the content.
                item { TvNowPlaying(playback) }
            }
        }
    }
}

@Composable
private fun TvAlbumScreen(album: Album, catalog: Catalog, playback: PlaybackController, onBack: () -> Unit) {
    // Recomputed only when the catalog or the album id changes, so a reloaded catalog refreshes
    // the track list.
    val tracks = remember(catalog, album.id) { catalog.tracksFor(album.id) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This button calls onBack, which clears TvApp's selection and returns to the
                // catalog.
                IconButton(onClick = onBack) { Text("<") }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(album.title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
                    Text(album.artist, style = MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Play keeps the album's own track order.
                Button(onClick = { playback.play(catalog, tracks) }) { Text("Play") }
                OutlinedButton(onClick = { playback.play(catalog, tracks, shuffle = true) }) { Text("Shuffle") }
            }
        }
        // Track ids are the keys, and the index both numbers the row and chooses where playback
        // starts.
        itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
            TvTrackRow(index, track, tracks, playback, catalog)
        }
        item { TvNowPlaying(playback) }
    }
}

@Composable
private fun TvNowPlaying(playback: PlaybackController) {
    val state = playback.uiState
    // Nothing is drawn while no title is loaded.
    if (state.title.isBlank()) return

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 5.dp
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TvArtwork(state.artworkUrl, state.title, Modifier.size(92.dp))
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                Text(state.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(state.artist)
                Text("Ai Music by Alex Doe", color = MaterialTheme.colorScheme.primary)
            }
            // The controls call the controller directly, and the displayed state changes only
            // through uiState.
            IconButton(onClick = playback::previous) { Text("Prev") }
            IconButton(onClick = playback::togglePlayPause) {
                // Shows Pause while playing and Play otherwise.
                Icon(if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play pause")
            }
            IconButton(onClick = playback::next) { Text("Next") }
        }
    }
}

@Composable
fun TvArtwork(url: String, description: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center
    ) {
        // A blank url shows a play icon on the rounded, surface-colored box instead of loading an
        // image.
        if (url.isNotBlank()) {
            // Crop fills the square box and trims whatever overflows it.
            AsyncImage(
                model = url,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(48.dp))
        }
    }
}

@Composable
private fun AlbumCard(album: Album, onClick: () -> Unit) {
    // The card width matches the 180 dp artwork, and the title is cut to one line.
    Column(Modifier.width(180.dp).clickable(onClick = onClick)) {
        TvArtwork(album.coverUrl, album.title, Modifier.size(180.dp))
        Spacer(Modifier.height(8.dp))
        Text(album.title, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(album.artist, style = MaterialTheme.typography.bodySmall)
    }
}

/** Selecting a row plays the album's list from that track on. */
@Composable
private fun TvTrackRow(index: Int, track: Track, tracks: List<Track>, playback: PlaybackController, catalog: Catalog) {
    Surface(onClick = { playback.play(catalog, tracks, startIndex = index) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.padding(14.dp)) {
            // Shows a 1-based number, so index 0 is labeled 1.
            Text("${index + 1}", Modifier.width(36.dp))
            Text(track.name, fontWeight = FontWeight.Bold)
        }
    }
}
