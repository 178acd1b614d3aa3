package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.media3.common.Player

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.norrivo.trackplayer.models.TrackPlayerMediaItem

/**
 * The module that JavaScript calls. It hands its context to [EventBroker] and binds
 * [TrackPlayerPlaybackService] for the player.
 */
class TrackPlayerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ServiceConnection {
    /** Set while the playback service is bound. */
    @Volatile
    private var player: Player? = null

    override fun getName(): String = NAME

    override fun initialize() {
        super.initialize()
        EventBroker.onReactContextAvailable(reactApplicationContext)
        reactApplicationContext.bindService(
            Intent(reactApplicationContext, TrackPlayerPlaybackService::class.java),
            this,
            Context.BIND_AUTO_CREATE,
        )
    }

    override fun invalidate() {
        reactApplicationContext.unbindService(this)
        player = null
        super.invalidate()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        player = (service as TrackPlayerPlaybackService.PlayerBinder).player
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        player = null
    }

    /**
     * Adds the JS [tracks] (id, url, title, artist) to the queue on the main thread, where the
     * player lives; rejects while the playback service is not bound.
     */
    @ReactMethod
    fun add(tracks: ReadableArray, promise: Promise) {
        val player = player ?: return promise.reject("player_not_bound", "The playback service is not bound")
        val mediaItems = (0 until tracks.size()).map {
            TrackPlayerMediaItem.fromReadableMap(requireNotNull(tracks.getMap(it))).toMediaItem()
        }
        UiThreadUtil.runOnUiThread {
            addToPlayerAndPrepareIfInitiallyEmpty(player, mediaItems.size) { player.addMediaItems(mediaItems) }
            promise.resolve(null)
        }
    }

    companion object {
        const val NAME = "TrackPlayerModule"
    }
}

internal fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addedItemCount: Int,
    add: () -> Unit,
) {
    // Adding zero items, or adding to a non-empty player, never triggers prepare.
    val shouldPrepareAfterAdd = player.mediaItemCount == 0 && addedItemCount > 0
    // Decide before adding, but prepare only after every item has been added.
    add()
    if (shouldPrepareAfterAdd) player.prepare()
}
