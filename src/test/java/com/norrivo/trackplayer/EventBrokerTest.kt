/*
 * Tests how EventBroker delivers EmitEvents. A resumed React context receives events as direct
 * emits. A context that is not resumed receives them as headless JS tasks, started under a wake
 * lock. When no context is available, events are held in a backlog and replayed in order once a
 * context arrives, either through onReactContextAvailable or through the host's instance listener.
 * The backlog keeps at most 64 events, keeps only the newest progress event and drops events older
 * than 300 s. Each test resets the broker and runs the main looper with idle() before it checks
 * what the context received.
 */
package com.norrivo.trackplayer

import android.os.Looper

import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.norrivo.trackplayer.models.PlaybackStateEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.stubs.StubReactApplication
import com.norrivo.trackplayer.stubs.StubReactContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventBrokerTest {
    private lateinit var app: StubReactApplication

    @Before
    fun setUp() {
        // The broker's state is reached statically and outlives a single test, so it is reset
        // here. Otherwise held events, listeners or a replaced headlessTaskStarter would carry
        // into the next test.
        EventBroker.resetForTesting()
        // The cast holds because Robolectric runs with StubReactApplication as its application.
        app = RuntimeEnvironment.getApplication() as StubReactApplication
    }

    @Test
    fun foregroundContextReceivesEventDirectly() {
        val context = resumedContext()
        EventBroker.onReactContextAvailable(context)

        // The context was resumed before submit, so the event should go out as an emit with no
        // headless task.
        EventBroker.submit(app, PlaybackStateEvent("ready"))
        idle()

        assertEquals(listOf("event.playback-state" to mapOf("state" to "ready")), received(context))
        assertTrue(context.headlessTasks.isEmpty())
    }

    @Test
    fun backgroundContextGetsHeadlessTasksUnderWakeLock() {
        // This context is never resumed, so the broker treats it as being in the background.
        val context = StubReactContext(app)
        EventBroker.onReactContextAvailable(context)

        EventBroker.submit(app, PlaybackStateEvent("buffering"))
        EventBroker.submit(app, QueueChangedEvent())
        idle()

        // The destructuring needs at least two tasks: one per submitted event, in submit order.
        val (first, second) = context.headlessTasks
        assertEquals(EventBroker.TASK_NAME, first.taskKey)
        assertEquals(
            mapOf("event" to "event.playback-state", "payload" to mapOf("state" to "buffering")),
            plain(first.data),
        )
        assertTrue(context.emitted.isEmpty())
        // Starting headless tasks should have taken a wake lock, and it must still be held here.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // One task finishing keeps the lock while the other runs; the other times out at 5000 ms.
        HeadlessJsTaskContext.getInstance(context).finishTask(first.taskId)
        idle()
        assertTrue(wakeLock.isHeld)
        // With TASK_TIMEOUT_MS at 5000, 4999 ms of looper time leaves the second task running and
        // the lock held. The next 1 ms reaches the timeout, which ends the task and releases the
        // lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EventBroker.TASK_TIMEOUT_MS - 1))
        assertTrue(wakeLock.isHeld)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(HeadlessJsTaskContext.getInstance(context).isTaskRunning(second.taskId))
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun headlessTaskThatCannotStartHoldsEventAndReleasesWakeLock() {
        // Every task start now throws, so the event has to stay held and the wake lock must not be
        // left held.
        EventBroker.headlessTaskStarter = { _, _ -> throw IllegalStateException("no task") }
        val context = StubReactContext(app)
        EventBroker.onReactContextAvailable(context)

        EventBroker.submit(app, QueueChangedEvent())
        idle()

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Once the context is resumed, announcing it again should replay the held event as a
        // direct emit.
        resume(context)
        EventBroker.onReactContextAvailable(context)
        idle()
        assertEquals(listOf("event.queue-changed"), received(context).map { it.first })
    }

    @Test
    fun heldEventsReplayInOrderBeforeNewerOnes() {
        // After the reset no context is known, so both events go to the backlog.
        EventBroker.submit(app, PlaybackStateEvent("buffering"))
        EventBroker.submit(app, PlaybackStateEvent("ready"))
        idle()

        val context = resumedContext()
        EventBroker.onReactContextAvailable(context)
        EventBroker.submit(app, QueueChangedEvent())
        idle()

        assertEquals(
            listOf("buffering", "ready", "event.queue-changed"),
            received(context).map { it.second["state"] ?: it.first },
        )
    }

    @Test
    fun heldEventsReplayWhenTheHostInitializesAContext() {
        EventBroker.submit(app, QueueChangedEvent())
        idle()
        // While events are held, exactly one instance listener should be registered with the host;
        // single() fails on zero or on more.
        val listener = app.instanceEventListeners.single()

        val context = resumedContext()
        // The host must return this context as its current one for the listener's callback to
        // deliver to it.
        app.currentReactContext = context
        listener.onReactContextInitialized(context)
        idle()

        assertEquals(listOf("event.queue-changed"), received(context).map { it.first })
        // After it fires, the listener is expected to be removed from the host.
        assertTrue(app.instanceEventListeners.isEmpty())
    }

    @Test
    fun backlogKeepsNewestProgressAndAtMost64Events() {
        // 65 state events ("0" to "64") plus the newest progress event make 66, so the 64-event
        // cap drops "0" and "1". The progress event at 2.0 replaces the one at 1.0 instead of
        // adding a second entry.
        for (i in 0..64) EventBroker.submit(app, PlaybackStateEvent("$i"))
        EventBroker.submit(app, progress(1.0))
        EventBroker.submit(app, progress(2.0))
        idle()

        val context = resumedContext()
        EventBroker.onReactContextAvailable(context)
        idle()

        val events = received(context)
        assertEquals(64, events.size)
        assertEquals((2..64).map { mapOf("state" to "$it") }, events.dropLast(1).map { it.second })
        assertEquals("event.playback-progress-updated" to mapOf("position" to 2.0), events.last())
    }

    @Test
    fun backlogDropsEventsHeldLongerThan300Seconds() {
        // Made first: starting its activity moves the clock on.
        val context = resumedContext()
        EventBroker.submit(app, PlaybackStateEvent("stale"))
        idle()
        // "stale" is submitted at time t and "fresh" at t+1 ms. After another 300000 ms, "stale"
        // is 300001 ms old and is dropped, while "fresh" is exactly 300000 ms old and is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        EventBroker.submit(app, PlaybackStateEvent("fresh"))
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300_000))
        EventBroker.onReactContextAvailable(context)
        idle()

        assertEquals(listOf(mapOf("state" to "fresh")), received(context).map { it.second })
    }

    /**
     * An anonymous progress event whose position payload shows which of several progress events
     * the backlog kept.
     */
    private fun progress(position: Double) = object : EmitEvent(EmitEventType.PLAYBACK_PROGRESS_UPDATED) {
        override fun pairs(): Array<Pair<String, Any?>> = arrayOf("position" to position)
    }

    /**
     * Resumed before it is registered, so the broker sees it as in the foreground.
     */
    private fun resumedContext() = StubReactContext(app).also(::resume)
}
