package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.stubs.StubReactApplication
import com.norrivo.trackplayer.stubs.StubReactContext

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File

/**
 * The README's example: `mvn test -Dtest=TrackPlayerExample`. It does the hosts' part (Android binds
 * the service, React Native creates the module) and prints what JavaScript receives.
 */
@RunWith(RobolectricTestRunner::class)
class TrackPlayerExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as StubReactApplication
        createPlaybackServiceForBinding(app)
        val context = StubReactContext(app).also(::resume)
        val module = TrackPlayerPackage().createNativeModules(context).single() as TrackPlayerModule
        module.initialize()
        idle()

        // The first file does not exist; the player stops at its error before it loads the second.
        val second = File.createTempFile("second", ".mp3").apply { deleteOnExit() }
        module.add(
            JavaOnlyArray.of(
                track("1", "file:///nonexistent/first.mp3", "First"),
                track("2", second.toURI().toString(), "Second"),
            ),
            printingPromise,
        )
        runUntil { context.emitted.any { it.first == "event.playback-error" } }
        println("JavaScript received, app in the foreground:")
        context.emitted.forEach { (name, payload) -> println("  $name $payload") }

        context.onHostPause()
        module.add(JavaOnlyArray.of(track("3", "file:///nonexistent/third.mp3", "Third")), printingPromise)
        idle()
        println("JavaScript received, app in the background:")
        context.headlessTasks.forEach { println("  headless task ${it.taskId} ${it.taskKey} ${plain(it.data)}") }
    }

    private val printingPromise = promise { name, args -> println("add: $name $args") }

    private fun track(id: String, url: String, title: String) =
        JavaOnlyMap.of("id", id, "url", url, "title", title, "artist", "Example")
}
