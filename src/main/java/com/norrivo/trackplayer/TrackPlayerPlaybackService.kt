package com.norrivo.trackplayer

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackStateEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem

/**
 * Owns the player: built in [onCreate], released in [onDestroy] and handed to the module through
 * [PlayerBinder]. Each player callback reaches JavaScript as an event through [EventBroker].
 */
class TrackPlayerPlaybackService : Service() {
    private lateinit var player: ExoPlayer

    private val binder = PlayerBinder()

    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) =
            emitQueueChangedForTimelineReason(reason, ::submit)

        override fun onPlaybackStateChanged(playbackState: Int) =
            submit(PlaybackStateEvent(playbackStateString(playbackState)))

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) =
            submit(mediaItemTransitionEvent(mediaItem, player.currentMediaItemIndex))

        override fun onPlayerError(error: PlaybackException) =
            submit(PlaybackErrorEvent(classifyPlaybackError(error), error.message))
    }

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build().apply { addListener(listener) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    private fun submit(event: EmitEvent) = EventBroker.submit(this, event)

    /** Gives a bound client the service's player. */
    inner class PlayerBinder : Binder() {
        val player: Player get() = this@TrackPlayerPlaybackService.player
    }
}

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
