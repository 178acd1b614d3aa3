package com.norrivo.trackplayer.models

import com.facebook.react.bridge.WritableMap

/**
 * A native event for JavaScript; [pairs] is its payload, empty unless a subclass has one.
 */
open class EmitEvent(val type: EmitEventType) {
    open fun pairs(): Array<Pair<String, Any?>> = emptyArray()
}

/** The player's playlist was edited. */
class QueueChangedEvent : EmitEvent(EmitEventType.QUEUE_CHANGED)

/** The player moved to [track] (null when none) at [index]. */
class MediaItemTransitionEvent(val track: WritableMap?, val index: Int) :
    EmitEvent(EmitEventType.MEDIA_ITEM_TRANSITION) {
    override fun pairs(): Array<Pair<String, Any?>> = arrayOf("track" to track, "index" to index)
}

/** The player's state: "idle", "buffering", "ready" or "ended". */
class PlaybackStateEvent(val state: String) : EmitEvent(EmitEventType.PLAYBACK_STATE) {
    override fun pairs(): Array<Pair<String, Any?>> = arrayOf("state" to state)
}

/** Playback failed; [code] is the coarse error class, such as "network" or "source". */
class PlaybackErrorEvent(val code: String, val message: String?) : EmitEvent(EmitEventType.PLAYBACK_ERROR) {
    override fun pairs(): Array<Pair<String, Any?>> = arrayOf("code" to code, "message" to message)
}
