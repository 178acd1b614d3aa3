package com.norrivo.trackplayer

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.stubs.StubReactContext

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.lang.reflect.Proxy
import java.time.Duration

/** Runs what is due on the main looper. */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper in 50 ms steps until [done]; the player loads on threads of its own, and
 * retries a missing file's load for about 3 s of looper time.
 */
internal fun runUntil(done: () -> Boolean) {
    while (!done()) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Brings [context] to the foreground, as its activity's onResume would. */
internal fun resume(context: StubReactContext) =
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

/**
 * Creates the playback service and makes its binder the one that binding it gives, as Android
 * would; Robolectric does not do that by itself.
 */
internal fun createPlaybackServiceForBinding(app: Application) {
    val service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, TrackPlayerPlaybackService::class.java),
        service.onBind(null),
    )
}

/** A promise that hands each call, its method's name and arguments, to [onCall]. */
internal fun promise(onCall: (String, List<Any?>) -> Unit) =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        onCall(method.name, args.orEmpty().toList())
    } as Promise

/** The events that [context] emitted to JavaScript, their payloads as plain maps. */
internal fun received(context: StubReactContext) =
    context.emitted.map { (name, payload) -> name to plain(payload as ReadableMap) }

/** [map] with nested maps made plain too. */
internal fun plain(map: ReadableMap): Map<String, Any?> =
    map.toHashMap().mapValues { (_, value) -> if (value is ReadableMap) plain(value) else value }
