/*
 * Tests TrackPlayerModule.add against a real playback service bound through bind(). The tracks
 * point at files that do not exist, so the player ends in a source error. setUp resets the broker
 * and creates the module through TrackPlayerPackage on a resumed context, so events arrive as
 * direct emits that received() can read. helperRules also checks playbackStateString,
 * classifyPlaybackError, emitQueueChangedForTimelineReason and mediaItemTransitionEvent.
 */
package com.norrivo.trackplayer

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.stubs.StubReactApplication
import com.norrivo.trackplayer.stubs.StubReactContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackPlayerModuleTest {
    private lateinit var app: StubReactApplication
    private lateinit var context: StubReactContext
    private lateinit var module: TrackPlayerModule
    private val promiseCalls = mutableListOf<String>()
    /**
     * The proxy promise records only the name of each called method, such as "resolve" or
     * "reject".
     */
    private val promise = promise { name, _ -> promiseCalls += name }

    @Before
    fun setUp() {
        EventBroker.resetForTesting()
        app = RuntimeEnvironment.getApplication() as StubReactApplication
        context = StubReactContext(app).also(::resume)
        module = TrackPlayerPackage().createNativeModules(context).single() as TrackPlayerModule
    }

    @Test
    fun addingToEmptyPlayerPreparesItAndReportsEvents() {
        bind()

        // Adding to an empty player should report the queue change, the transition to index 0
        // (read back as the double 0.0) and then buffering, in that order.
        module.add(JavaOnlyArray.of(missingTrack("a")), promise)
        idle()

        assertEquals(listOf("resolve"), promiseCalls)
        assertEquals(
            listOf(
                "event.queue-changed" to emptyMap(),
                "event.media-item-transition" to mapOf("track" to plain(missingTrack("a")), "index" to 0.0),
                "event.playback-state" to mapOf("state" to "buffering"),
            ),
            received(context),
        )
        // The load of the missing file fails later on the player's own threads, which is why
        // awaitError waits for the error event.
        assertEquals(mapOf("code" to "source", "message" to "Source error"), awaitError())
    }

    @Test
    fun addingNoTrackOrToQueuedPlayerPreparesNothing() {
        bind()

        // An empty track list still resolves but emits nothing.
        module.add(JavaOnlyArray(), promise)
        idle()
        assertTrue(context.emitted.isEmpty())

        // After the error the player is idle again, so a new prepare would report buffering.
        module.add(JavaOnlyArray.of(missingTrack("a")), promise)
        awaitError()
        context.emitted.clear()
        // The queue already holds "a", so adding "b" should emit only the queue change, with no
        // new transition or buffering.
        module.add(JavaOnlyArray.of(missingTrack("b")), promise)
        idle()

        assertEquals(listOf("event.queue-changed"), received(context).map { it.first })
        // All three adds resolve, including the empty one.
        assertEquals(listOf("resolve", "resolve", "resolve"), promiseCalls)
    }

    @Test
    fun addingWhileServiceIsNotBoundRejects() {
        // The module is never bound here, so add rejects at once without running the looper.
        module.add(JavaOnlyArray.of(missingTrack("a")), promise)

        assertEquals(listOf("reject"), promiseCalls)
    }

    @Test
    fun helperRules() {
        assertEquals(
            listOf("idle", "buffering", "ready", "ended"),
            listOf(Player.STATE_IDLE, Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED)
                .map(::playbackStateString),
        )

        // The expected coarse class for each error code; 1000 and 2009 fall to "unknown".
        val classes = mapOf(
            1002 to "network", 1003 to "network", 2001 to "network", 2005 to "source", 3004 to "source",
            6000 to "source", 4006 to "renderer", 5001 to "renderer", 1000 to "unknown", 2009 to "unknown",
        )
        assertEquals(classes, classes.mapValues { (code) -> classifyPlaybackError(PlaybackException(null, null, code)) })

        val queueEvents = mutableListOf<QueueChangedEvent>()
        // A timeline change caused by a source update must not emit a queue event.
        emitQueueChangedForTimelineReason(Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) { queueEvents += it }
        assertTrue(queueEvents.isEmpty())

        // A transition with no track keeps its null track and its index.
        val transition = mediaItemTransitionEvent(null, 3)
        assertNull(transition.track)
        assertEquals(3, transition.index)
    }

    private fun bind() {
        // The service is registered for binding before initialize() binds to it, and idle() lets
        // the connection complete.
        createPlaybackServiceForBinding(app)
        module.initialize()
        idle()
    }

    /** Runs the player until its error reaches JavaScript, and gives the error's payload. */
    private fun awaitError(): Map<String, Any?> {
        runUntil { context.emitted.any { it.first == "event.playback-error" } }
        return received(context).first { it.first == "event.playback-error" }.second
    }

    private fun missingTrack(id: String) =
        JavaOnlyMap.of("id", id, "url", "file:///nonexistent/$id.mp3", "title", "Track $id", "artist", "Nobody")
}
