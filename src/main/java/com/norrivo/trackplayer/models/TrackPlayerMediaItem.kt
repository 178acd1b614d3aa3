package com.norrivo.trackplayer.models

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.norrivo.trackplayer.extensions.writableMapOf

/**
 * A track as JavaScript sees it, and the [MediaItem] that the player plays for it.
 */
data class TrackPlayerMediaItem(
    val id: String,
    val url: String,
    val title: String?,
    val artist: String?,
) {
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setUri(url)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist).build())
        .build()

    fun toWritableMap(): WritableMap =
        writableMapOf("id" to id, "url" to url, "title" to title, "artist" to artist)

    companion object {
        fun fromMediaItem(mediaItem: MediaItem): TrackPlayerMediaItem = TrackPlayerMediaItem(
            mediaItem.mediaId,
            mediaItem.localConfiguration?.uri?.toString().orEmpty(),
            mediaItem.mediaMetadata.title?.toString(),
            mediaItem.mediaMetadata.artist?.toString(),
        )

        /**
         * Reads a JS track; its id and url are required, its title and artist optional.
         */
        fun fromReadableMap(track: ReadableMap): TrackPlayerMediaItem = TrackPlayerMediaItem(
            requireNotNull(track.getString("id")) { "A track needs an id" },
            requireNotNull(track.getString("url")) { "A track needs a url" },
            track.getString("title"),
            track.getString("artist"),
        )
    }
}
