package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem

internal fun emitQueueChangedForTimelineReason(
    reason: Int,
    emit: (QueueChangedEvent) -> Unit,
) {
    // Only playlist edits emit queue.changed; source updates share this callback.
    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) emit(QueueChangedEvent())
}

/**
 * Anything other than these three states, including Player.STATE_IDLE, maps to "idle".
 */
internal fun playbackStateString(playbackState: Int): String = when (playbackState) {
    Player.STATE_BUFFERING -> "buffering"
    Player.STATE_READY -> "ready"
    Player.STATE_ENDED -> "ended"
    else -> "idle"
}

/**
 * A null media item yields a null map while the index is still passed through.
 */
internal fun mediaItemTransitionEvent(mediaItem: MediaItem?, index: Int): MediaItemTransitionEvent =
    MediaItemTransitionEvent(
        mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it).toWritableMap() },
        index,
    )

/**
 * Ranges are inclusive, for example 2005 maps to "source"; any unlisted code becomes "unknown".
 */
internal fun classifyPlaybackError(error: PlaybackException): String = when (error.errorCode) {
    // Maps Media3 error codes to a coarse class.
    1002, 1003, in 2000..2002,
    -> "network"
    in 2003..2008, in 3001..3004, in 6000..6008,
    -> "source"
    in 4001..4006, in 5001..5004,
    -> "renderer"
    else -> "unknown"
}
