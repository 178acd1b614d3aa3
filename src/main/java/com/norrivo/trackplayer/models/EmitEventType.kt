package com.norrivo.trackplayer.models

/**
 * The native events that JavaScript listens to; [value] is the event name it sees.
 */
enum class EmitEventType(val value: String) {
    PLAYBACK_STATE("event.playback-state"),
    PLAYBACK_ERROR("event.playback-error"),
    PLAYBACK_PROGRESS_UPDATED("event.playback-progress-updated"),
    MEDIA_ITEM_TRANSITION("event.media-item-transition"),
    QUEUE_CHANGED("event.queue-changed"),
}
