/*
 * Renders a Compose settings screen that switches on a SettingsHubPage value between a root menu,
 * a preferences form and an about page. The screen never changes page itself: each button reports
 * the target page through onPage and the caller supplies the next page. The preferences form reads
 * its values from AppPreferences and writes them back through that object's update methods, except
 * playback speed, which goes through PlaybackController.setSpeed. Turning on device music asks for
 * the audio permission first and sets the library flags only once it is granted. The about page
 * loads SiteContent from the repository and shows a loading text until it arrives.
 */
package com.obvatro.player

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.obvatro.player.data.ObvatroRepository
import com.obvatro.player.data.SiteContent

/**
 * Android 13 (TIRAMISU) and later need READ_MEDIA_AUDIO for audio files, so older versions ask for
 * READ_EXTERNAL_STORAGE instead.
 */
internal val audioPermission: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

/** The settings hub: ROOT lists the pages, PREFERENCES sets them, ABOUT shows the site content. */
@Composable
internal fun SettingsHub(
    page: SettingsHubPage,
    preferences: AppPreferences,
    playback: PlaybackController,
    repository: ObvatroRepository,
    onPage: (SettingsHubPage?) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // On ROOT, Back passes null to onPage; on PREFERENCES or ABOUT it returns to ROOT.
            TextButton(onClick = { onPage(if (page == SettingsHubPage.ROOT) null else SettingsHubPage.ROOT) }) { Text("Back") }
        }
        when (page) {
            SettingsHubPage.ROOT -> {
                item { Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black) }
                item { TextButton(onClick = { onPage(SettingsHubPage.PREFERENCES) }) { Text("Preferences") } }
                item { TextButton(onClick = { onPage(SettingsHubPage.ABOUT) }) { Text("About") } }
            }
            // Each sub-page is a single lazy item, so the whole form scrolls as one block inside
            // the list.
            SettingsHubPage.PREFERENCES -> item { PreferencesPage(preferences, playback) }
            SettingsHubPage.ABOUT -> item { AboutPage(repository) }
        }
    }
}

@Composable
private fun <T> ChoiceRow(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(label, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is marked only when selected equals its value, so a stored value outside the
        // options, such as a speed of 2f, leaves every chip unmarked.
        options.forEach { (value, name) -> FilterChip(selected == value, { onSelect(value) }, { Text(name) }) }
    }
}

@Composable
private fun PreferencesPage(preferences: AppPreferences, playback: PlaybackController) {
    val context = LocalContext.current
    // The device library is on under two names: the app's preference and the store the
    // playback service reads.
    fun setDeviceLibrary(enabled: Boolean) {
        preferences.updateDeviceLibraryEnabled(enabled)
        DeviceMusicStore(context).markLibraryEnabled(enabled)
    }
    // The callback acts only when permission is granted; after a denial both flags stay as they
    // were and the switch stays off.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) setDeviceLibrary(true)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Preferences", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        // Each label is the enum name in lower case with its first letter raised, so a name such
        // as DARK_MODE shows as "Dark_mode".
        ChoiceRow("Theme", ThemeMode.entries.map { it to it.name.lowercase().replaceFirstChar(Char::uppercase) }, preferences.themeMode, preferences::updateThemeMode)
        // Labels use Float's string form, so 1f shows as "1.0x" and 0.75f as "0.75x"; a choice
        // goes to the playback controller, not straight to preferences.
        ChoiceRow("Playback speed", listOf(0.75f, 1f, 1.25f, 1.5f).map { it to "${it}x" }, preferences.playbackSpeed, playback::setSpeed)
        ChoiceRow(
            "Default repeat",
            listOf(Player.REPEAT_MODE_OFF to "Off", Player.REPEAT_MODE_ALL to "All", Player.REPEAT_MODE_ONE to "One"),
            preferences.defaultRepeatMode,
            preferences::updateDefaultRepeatMode
        )
        ChoiceRow("Library view", listOf(LibraryViewMode.LIST to "List", LibraryViewMode.GRID to "Grid"), preferences.libraryViewMode, preferences::updateLibraryViewMode)
        Row(
            Modifier.toggleable(preferences.deviceLibraryEnabled) { enabled ->
                val granted = ContextCompat.checkSelfPermission(context, audioPermission) == PackageManager.PERMISSION_GRANTED
                // Turning the switch on without permission starts the request instead of setting
                // the flag; turning it off never checks permission.
                if (enabled && !granted) permission.launch(audioPermission) else setDeviceLibrary(enabled)
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("On-device music", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The Switch has no handler of its own and only shows the state; the row's toggleable
            // modifier handles taps on both the text and the switch.
            Switch(preferences.deviceLibraryEnabled, null)
        }
    }
}

@Composable
private fun AboutPage(repository: ObvatroRepository) {
    var content by remember { mutableStateOf<SiteContent?>(null) }
    // The key Unit runs the load once each time this page enters composition, so leaving ABOUT and
    // opening it again loads the content again.
    LaunchedEffect(Unit) { content = repository.loadSiteContent() }
    // Text returns Unit, so this shows the loading text and ends the composable until content is
    // set.
    val site = content ?: return Text("Loading…")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("About OBVATRO", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        Text(site.about.intro)
        Text("Mission", fontWeight = FontWeight.Bold)
        Text(site.about.mission)
        Text("Vision", fontWeight = FontWeight.Bold)
        Text(site.about.vision)
        Text(site.about.dedication)
        val support = site.support
        Text(support.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(support.message)
        // Blank fields are dropped, so an empty account name leaves only the bank and account
        // number lines.
        listOf("Bank" to support.bank, "Account name" to support.accountName, "Account number" to support.accountNumber)
            .filter { it.second.isNotBlank() }
            .forEach { (label, value) -> Text("$label: $value") }
        // The QR image appears only when showQr is true and the URL is not blank.
        if (support.showQr && support.qrUrl.isNotBlank()) {
            AsyncImage(model = support.qrUrl, contentDescription = "Support QR code", modifier = Modifier.size(200.dp))
        }
    }
}
