package com.obvatro.player

import android.content.Context
import android.widget.Toast

import com.obvatro.player.data.Album
import com.obvatro.player.data.Track

private suspend fun startShareTask(
    context: Context,
    track: Track,
    artworkUrl: String?,
    selection: ShareMediaGenerator.ShareSelection,
    dialog: ShareMediaGenerator.ShareProgressDialog,
    album: Album?
) {
    // Any failure while preparing assets dismisses the dialog and shows a toast; a blank error
    // message falls back to the generic text.
    val result = try {
        ShareMediaGenerator.prepareShareAssets(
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

    // Shows 100% before dismissing, so the share sheet opens only after the dialog is gone.
    dialog.update(100, "Ready to share")
    dialog.dismiss()
    ShareMediaGenerator.launchShareSheet(
        context = context,
        track = track,
        albumArtist = album?.artist ?: "OBVATRO",
        assets = result
    )
}
