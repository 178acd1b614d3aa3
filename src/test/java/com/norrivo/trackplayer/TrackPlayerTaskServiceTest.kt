/*
 * Tests that starting TrackPlayerTaskService with intent extras starts a headless task named
 * EventBroker.TASK_NAME that carries those extras as its data, and that an intent without extras
 * starts none. The host's current context is a context that is never resumed.
 */
package com.norrivo.trackplayer

import android.content.Intent

import com.norrivo.trackplayer.stubs.StubReactApplication
import com.norrivo.trackplayer.stubs.StubReactContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class TrackPlayerTaskServiceTest {
    private lateinit var context: StubReactContext

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication() as StubReactApplication
        context = StubReactContext(app)
        // The service reaches its context through the host, so this makes the host return the
        // test's context.
        app.currentReactContext = context
    }

    @Test
    fun startWithExtrasStartsHeadlessTaskWithThem() {
        start(Intent().putExtra("event", "event.queue-changed"))

        val task = context.headlessTasks.single()
        assertEquals(EventBroker.TASK_NAME, task.taskKey)
        assertEquals(mapOf("event" to "event.queue-changed"), plain(task.data))
    }

    @Test
    fun startWithoutExtrasStartsNoTask() {
        start(Intent())

        assertTrue(context.headlessTasks.isEmpty())
    }

    private fun start(intent: Intent) {
        // startCommand passes flags 0 and start id 1, and idle() runs whatever the service posts
        // to the main looper.
        Robolectric.buildService(TrackPlayerTaskService::class.java, intent).create().startCommand(0, 1)
        idle()
    }
}
