/*
 * Reads the device's audio collection from MediaStore, turns each qualifying row into a
 * DeviceTrack with defaults filled in, and converts those tracks into a Catalog of albums and
 * tracks. scan runs on the IO dispatcher: it first collects RawDeviceTrack rows from the cursor,
 * then resolves artwork for each row and merges per-track state from DeviceMusicStore (library
 * inclusion, caption, lyrics). Artwork comes from MediaStore's album art, else a cached copy of
 * the picture embedded in the file, else a generated PNG cover, with both local kinds cached under
 * the app's files directory. asCatalog takes scan's output and keeps only tracks marked as in the
 * library.
 */
package com.obvatro.player

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.obvatro.player.data.Album
import com.obvatro.player.data.Catalog
import com.obvatro.player.data.Track
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OnDeviceMusicScanner {
    suspend fun scan(context: Context, store: DeviceMusicStore = DeviceMusicStore(context)): List<DeviceTrack> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = buildList { add(MediaStore.Audio.Media._ID); add(MediaStore.Audio.Media.TITLE); add(MediaStore.Audio.Media.ARTIST); add(MediaStore.Audio.Media.ALBUM); add(MediaStore.Audio.Media.ALBUM_ID); add(MediaStore.Audio.Media.DURATION); add(MediaStore.Audio.Media.TRACK); add(MediaStore.Audio.Media.YEAR); add(MediaStore.Audio.Media.MIME_TYPE); add(MediaStore.Audio.Media.SIZE); add(MediaStore.Audio.Media.COMPOSER); add(MediaStore.Audio.Media.DATE_ADDED); add(MediaStore.Audio.Media.DATE_MODIFIED); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(MediaStore.Audio.Media.ALBUM_ARTIST); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.Audio.Media.RELATIVE_PATH) else add(MediaStore.Audio.Media.DATA) }.toTypedArray()
        val raw = mutableListOf<RawDeviceTrack>()
        // Only rows flagged as music and longer than 15,000 ms are returned, ordered
        // case-insensitively by artist then album, then by track number; a null cursor leaves raw
        // empty, so scan returns an empty list.
        val cursor = resolver.query(collection, cols, "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.DURATION} > 15000", null, "${MediaStore.Audio.Media.ARTIST} COLLATE NOCASE, ${MediaStore.Audio.Media.ALBUM} COLLATE NOCASE, ${MediaStore.Audio.Media.TRACK} ASC")
        cursor?.use {
            val idC = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val trackC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
            val yearC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)
            val mimeC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val sizeC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val composerC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER)
            val dateAddedC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            val dateModifiedC = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            // getColumnIndex returns -1 when a column is absent, and -1 is also used on older
            // releases, so the loop checks for a negative index and stores an empty string instead
            // of reading.
            val albumArtistC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST) else -1
            val pathC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) else it.getColumnIndex(MediaStore.Audio.Media.DATA)
            while (it.moveToNext()) {
                val id = it.getLong(idC)
                val albumId = it.getLong(albumIdC)
                val path = if (pathC < 0) "" else it.getString(pathC).orEmpty()
                // On older releases the folder is the parent directory name of the DATA file path,
                // e.g. /storage/emulated/0/Music/Rock/song.mp3 gives Rock; a blank result on
                // either branch becomes Music.
                val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) path.trim(*charArrayOf()).substringAfterLast('/', path.trim(*charArrayOf())).ifBlank { "Music" } else File(path).parentFile?.name.orEmpty().ifBlank { "Music" }
                // Blank text fields get placeholder names, numeric fields are clamped to zero or
                // more, and track numbers above 1000 keep only the last three digits, so 2005
                // becomes 5, matching MediaStore's disc-times-1000 encoding.
                raw += RawDeviceTrack(id, it.getString(titleC).orEmpty().ifBlank { "Unknown title" }, it.getString(artistC).orEmpty().ifBlank { "Unknown artist" }, it.getString(albumC).orEmpty().ifBlank { "Unknown album" }, if (albumArtistC < 0) "" else it.getString(albumArtistC).orEmpty(), albumId, folder, it.getLong(durC).coerceAtLeast(0L), it.getInt(trackC).let { number -> if (number > 1000) number % 1000 else number }.coerceAtLeast(0), it.getInt(yearC).coerceAtLeast(0), it.getString(mimeC).orEmpty(), it.getLong(sizeC).coerceAtLeast(0L), it.getString(composerC).orEmpty(), it.getLong(dateAddedC).coerceAtLeast(0L), it.getLong(dateModifiedC).coerceAtLeast(0L), ContentUris.withAppendedId(collection, id))
            }
        }
        // Artwork resolution may open the media file and write cache files, and it runs only after
        // the cursor has been closed.
        raw.map { item ->
            val art = resolveArtwork(context, item)
            // The track is first built with empty caption and lyrics because autoCaption needs a
            // complete DeviceTrack; the copy then sets the stored caption or, when that is blank,
            // the automatic one, plus the stored lyrics.
            val base = DeviceTrack(item.id, item.title, item.artist, item.album, item.albumArtist, item.albumId, item.folder, item.durationMs, item.trackNumber, item.year, item.mimeType, item.sizeBytes, item.composer, item.dateAddedSeconds, item.dateModifiedSeconds, item.contentUri, art, store.isIncluded(item.id), "", "")
            base.copy(caption = store.captionFor(item.id).ifBlank { DeviceMusicStore.autoCaption(base) }, lyrics = store.lyricsFor(item.id))
        }
    }

    fun asCatalog(items: List<DeviceTrack>): Catalog {
        val current = items.filter { it.inLibrary }
        // Albums are keyed by the pair of album id and album name, in the order groups first
        // appear, so sortOrder follows scan's artist and album ordering; title, cover and
        // createdAt come from each group's first track, and the album artist falls back to the
        // track artist.
        val albums = current.groupBy { it.albumId to it.album }.entries.mapIndexed { index, entry ->
            val first = entry.value.first()
            Album(
                id = "device-album-${stableAlbumKey(entry.key.first, entry.key.second)}",
                slug = "device-${stableAlbumKey(entry.key.first, entry.key.second)}",
                title = first.album,
                artist = first.albumArtist.ifBlank { first.artist },
                coverUrl = first.artworkUri?.toString().orEmpty(),
                sortOrder = index,
                createdAt = first.dateAddedSeconds.toString(),
            )
        }
        // Maps each grouping key to its album id by position, relying on groupBy keeping
        // first-appearance order so the key at index n is the one that produced albums[n].
        val albumIds = albums.mapIndexed { index, album -> current.groupBy { it.albumId to it.album }.keys.elementAt(index) to album.id }.toMap()
        // A track without a positive track number is ordered by its index among included tracks,
        // e.g. the fourth included track gets 3.
        val tracks = current.mapIndexed { index, track ->
            Track(
                id = "device-track-${track.id}",
                name = track.title,
                fileUrl = track.contentUri.toString(),
                coverUrl = track.artworkUri?.toString().orEmpty(),
                playlistId = albumIds[track.albumId to track.album].orEmpty(),
                sortOrder = track.trackNumber.takeIf { it > 0 } ?: index,
                lyrics = track.lyrics,
                createdAt = track.dateAddedSeconds.toString(),
            )
        }
        return Catalog(albums, tracks)
    }

    /**
     * Positive MediaStore album ids are used directly; otherwise the absolute hash of the album
     * name is used, so id-less tracks with the same album name share one key.
     */
    private fun stableAlbumKey(albumId: Long, album: String): String = if (albumId > 0L) albumId.toString() else Math.abs(album.hashCode()).toString()

    private data class RawDeviceTrack(
        val id: Long,
        val title: String,
        val artist: String,
        val album: String,
        val albumArtist: String,
        val albumId: Long,
        val folder: String,
        val durationMs: Long,
        val trackNumber: Int,
        val year: Int,
        val mimeType: String,
        val sizeBytes: Long,
        val composer: String,
        val dateAddedSeconds: Long,
        val dateModifiedSeconds: Long,
        val contentUri: Uri,
    )

    private fun resolveArtwork(context: Context, item: RawDeviceTrack): Uri? {
        val resolver = context.contentResolver
        if (item.albumId > 0L) {
            val mediaStoreArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), item.albumId)
            // A successful open of the album-art URI counts as existing; any exception or a null
            // descriptor is treated as no art.
            val exists = runCatching { resolver.openAssetFileDescriptor(mediaStoreArt, "")?.use { true } ?: false }.getOrDefault(false)
            if (exists) return mediaStoreArt
        }

        // Fall back to the picture embedded in the file, cached locally.
        val localDir = File(context.filesDir, "device_artwork").apply { mkdirs() }
        // Cache files are named per album when an album id exists, so every track of that album
        // shares one cover file, and per track otherwise.
        val localName = if (item.albumId > 0L) "album-${item.albumId}" else "track-${item.id}"
        val localEmbedded = File(localDir, "$localName.embedded")
        // A non-empty cached embedded picture is reused without opening the media file again.
        if (localEmbedded.exists() && localEmbedded.length() > 0L) return Uri.fromFile(localEmbedded)
        val embedded = runCatching {
            MediaMetadataRetriever().run {
                try {
                    // release runs in finally so the retriever is freed even when setDataSource or
                    // the picture read throws; runCatching then turns the failure into null.
                    setDataSource(context, item.contentUri)
                    embeddedPicture
                } finally {
                    release()
                }
            }
        }.getOrNull()
        if (embedded != null && embedded.isNotEmpty()) {
            runCatching { localEmbedded.writeBytes(embedded) }
            // The file is checked again after writing because runCatching swallows a failed write.
            if (localEmbedded.exists() && localEmbedded.length() > 0L) return Uri.fromFile(localEmbedded)
        }

        // Last resort: generate a cover from the album's initials.
        val localGenerated = File(localDir, "$localName.png")
        // A generated cover is drawn only when no non-empty PNG exists yet; a drawing or write
        // failure is swallowed and the method returns null.
        if (!localGenerated.exists() || localGenerated.length() == 0L) {
            runCatching { generateArtwork(item, localGenerated) }
        }
        return if (localGenerated.exists() && localGenerated.length() > 0L) Uri.fromFile(localGenerated) else null
    }

    /**
     * Draws a 640 by 640 cover with a tinted background, a translucent ring and centred initials,
     * then writes it as PNG to target; a FileOutputStream failure propagates to the caller.
     */
    @Throws(FileNotFoundException::class)
    private fun generateArtwork(item: RawDeviceTrack, target: File) {
        val width = 640
        val height = 640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val seed = Math.abs((item.album + "|" + item.artist).hashCode())
        // The hue comes from a hash of album and artist, so the same pair always gets the same
        // colours; for a seed of 1000 the hue is 280 and the accent hue is (280 + 38) % 360 = 318.
        val hue = (seed % 360).toFloat()
        val background = Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.34f))
        val accent = Color.HSVToColor(floatArrayOf((hue + 38f) % 360f, 0.45f, 0.72f))
        canvas.drawColor(background)

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            style = Paint.Style.STROKE
            strokeWidth = 18f
            alpha = 180
        }
        // The ring is centred with radius 0.31 × 640 = 198.4 px.
        canvas.drawCircle(width / 2f, height / 2f, width * 0.31f, stroke)

        // When no initials come out of the album name, the uppercased first character of the title
        // is used instead.
        val initials = item.album.split(Regex("")).filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }.ifBlank { item.title.take(1).uppercase() }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 150f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Offsets the baseline so the glyphs are centred vertically; with ascent -140 and descent
        // 36 the baseline is 320 + 52 = 372.
        val y = height / 2f - ((text.descent() + text.ascent()) / 2f)
        canvas.drawText(initials, width / 2f, y, text)

        // PNG is lossless, so the quality argument has no effect on the output.
        FileOutputStream(target).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 94, out)
        }
        // The bitmap is no longer needed once compressed, so its pixel memory is released right
        // away.
        bitmap.recycle()
    }
}
