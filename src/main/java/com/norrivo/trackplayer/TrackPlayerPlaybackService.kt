/*
 * Builds one ExoPlayer when the service is created and registers a listener that turns four player
 * callbacks into events, each passed to EventBroker.submit. The top-level functions below do the
 * conversions: a timeline reason decides whether a queue event is sent at all, and state ints,
 * media items and error codes become strings or maps. The binder hands bound clients this same
 * player instance, which exists only from onCreate until onDestroy releases it.
 */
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
    /**
     * Assigned in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var player: ExoPlayer

    /**
     * A single binder is returned from every bind, so all bound clients share the one player.
     */
    private val binder = PlayerBinder()

    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) =
            emitQueueChangedForTimelineReason(reason, ::submit)

        override fun onPlaybackStateChanged(playbackState: Int) =
            submit(PlaybackStateEvent(playbackStateString(playbackState)))

        // The index is read from the player when the callback fires, not derived from mediaItem; a
        // null mediaItem still produces an event.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) =
            submit(mediaItemTransitionEvent(mediaItem, player.currentMediaItemIndex))

        // The error message can be null and is passed through as is.
        override fun onPlayerError(error: PlaybackException) =
            submit(PlaybackErrorEvent(classifyPlaybackError(error), error.message))
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is attached as the player is built, so the first state changes are already
        // reported.
        player = ExoPlayer.Builder(this).build().apply { addListener(listener) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    /**
     * EventBroker keeps only this service's application context.
     */
    private fun submit(event: EmitEvent) = EventBroker.submit(this, event)

    /** Gives a bound client the service's player. */
    inner class PlayerBinder : Binder() {
        // The getter reads the field on each call, so it reflects the player assigned in onCreate.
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
 * STATE_IDLE and any value not listed map to "idle"; for example, STATE_READY gives "ready".
 */
internal fun playbackStateString(playbackState: Int): String = when (playbackState) {
    Player.STATE_BUFFERING -> "buffering"
    Player.STATE_READY -> "ready"
    Player.STATE_ENDED -> "ended"
    else -> "idle"
}

/**
 * A null mediaItem gives a null map, and the index is passed on unchanged.
 */
internal fun mediaItemTransitionEvent(mediaItem: MediaItem?, index: Int): MediaItemTransitionEvent =
    MediaItemTransitionEvent(
        mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it).toWritableMap() },
        index,
    )

/**
 * Each `in a..b` branch covers every error code between its two endpoints, not only the named
 * constants; a code outside every listed value and range gives "unknown".
 */
internal fun classifyPlaybackError(error: PlaybackException): String = when (error.errorCode) {
    // Maps Media3 error codes to a coarse class.
    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, PlaybackException.ERROR_CODE_TIMEOUT,
    in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    -> "network"
    in PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE..
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
    in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
    in PlaybackException.ERROR_CODE_DRM_UNSPECIFIED..
        PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED,
    -> "source"
    in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
    in PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED..
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED,
    -> "renderer"
    else -> "unknown"
}
