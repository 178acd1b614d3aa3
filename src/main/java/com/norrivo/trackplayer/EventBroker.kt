package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.norrivo.trackplayer.extensions.writableMapOf
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.collections.ArrayDeque

/**
 * Delivers native [EmitEvent]s into the React runtime:
 *
 *  - foreground (resumed): direct emit on the React context;
 *  - background: a headless JS task per event, bracketed by a wake lock;
 *  - no React context: remote commands are dropped, `progress-updated` is coalesced and other events
 *    are held for [BACKLOG_TTL_MS] and replayed once a React context becomes available.
 *
 * Events funnel through a single in-order queue drained on the main thread, so ordering is preserved
 * across the direct, headless and queued paths.
 */
object EventBroker {
    const val TASK_NAME = "TrackPlayerServiceBridge"

    /**
     * Also bounds the wake lock: each headless delivery holds it for this plus one second, 6000 ms
     * in all.
     */
    const val TASK_TIMEOUT_MS = 5000L
    /**
     * Once exceeded, the oldest backlog entries are dropped first.
     */
    private const val BACKLOG_CAP = 64

    /** Events queued this long without ever reaching React are considered stale and dropped. */
    private const val BACKLOG_TTL_MS = 300_000L

    private val lock = Any()
    private val queue = ArrayDeque<PendingEvent>()
    private val backlog = ArrayDeque<PendingEvent>()
    private var drainScheduled = false
    private var instanceListener: ReactInstanceEventListener? = null
    private var instanceListenerHost: ReactHost? = null
    private var attachedContext: WeakReference<ReactApplicationContext>? = null
    /**
     * Reassignable only so resetForTesting can swap in a fresh handler.
     */
    private var mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Weak keys let a record disappear once its headless context is no longer reachable; each
     * record is created once per context.
     */
    private val headlessTaskRecords = WeakHashMap<HeadlessJsTaskContext, HeadlessTaskRecord>()

    /**
     * Returns the task id that is later matched against finish callbacks.
     */
    internal var headlessTaskStarter: (HeadlessJsTaskContext, HeadlessJsTaskConfig) -> Int =
        { headlessContext, config -> headlessContext.startTask(config) }

    fun submit(applicationContext: Context, event: EmitEvent) {
        synchronized(lock) {
            appContext = applicationContext.applicationContext
            queue.addLast(PendingEvent(event, nowMs()))
            // At most one drain is posted at a time; events submitted meanwhile are picked up by
            // that pending drain.
            if (drainScheduled) return
            drainScheduled = true
        }
        mainHandler.post { drain() }
    }

    private fun drain() {
        // Set once the backlog is merged, so an event that is held again during this drain waits
        // for the next one instead of being retried here forever.
        var backlogMerged = false
        while (true) {
            // Re-read on every iteration, so a context that appears mid-drain applies from the
            // next event onward.
            val context = currentReactContext()?.takeIf { it.hasActiveReactInstance() }

            val pending = synchronized(lock) {
                // The backlog is merged only when a live context exists, once per drain. Example: at
                // 400_000 ms the cutoff is 100_000 ms, so entries enqueued earlier are discarded.
                if (context != null && !backlogMerged && backlog.isNotEmpty()) {
                    backlogMerged = true
                    val cutoff = nowMs() - BACKLOG_TTL_MS
                    val fresh = backlog.filter { it.enqueuedAtMs >= cutoff }
                    backlog.clear()
                    // Inserted at the front in their original order, so held events reach JS
                    // before anything queued after them.
                    queue.addAll(0, fresh)
                }

                val next = queue.removeFirstOrNull()
                if (next == null) {
                    // Cleared under the same lock as the empty check, so a concurrent submit
                    // either sees its event taken here or posts a new drain.
                    drainScheduled = false
                    return
                }
                next
            }

            // Delivered outside the lock because the delivery paths take the lock themselves.
            deliver(pending, context)
        }
    }

    private fun deliver(pending: PendingEvent, context: ReactApplicationContext?) {
        // With no context, every remaining queued event ends up in the backlog during this drain.
        if (context == null) {
            toBacklog(pending)
            return
        }

        // Resumed => direct emit (no cold start). Started/idle => bounded headless task.
        if (context.lifecycleState == LifecycleState.RESUMED) {
            emitDirect(context, pending.event)
        } else {
            startHeadlessTask(context, pending)
        }
    }

    private fun emitDirect(context: ReactContext, event: EmitEvent) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.type.value, writableMapOf(*event.pairs()))
    }

    private fun startHeadlessTask(context: ReactContext, pending: PendingEvent) {
        val data = writableMapOf(
            "event" to pending.event.type.value,
            "payload" to writableMapOf(*pending.event.pairs()),
        )
        // Acquired before the task starts so the process stays awake through the start; the
        // failure path releases it again.
        acquireWakeLock()
        try {
            val headlessContext = HeadlessJsTaskContext.getInstance(context)
            var taskRecord: HeadlessTaskRecord
            var shouldAddTaskEventListener: Boolean
            // Looked up or created under the lock, but the listener is registered outside it, and
            // only once per headless context.
            synchronized(lock) {
                val existingRecord = headlessTaskRecords[headlessContext]
                if (existingRecord == null) {
                    val activeTaskIds = mutableSetOf<Int>()
                    taskRecord = HeadlessTaskRecord(
                        activeTaskIds = activeTaskIds,
                        listener = object : HeadlessJsTaskEventListener {
                            override fun onHeadlessJsTaskStart(taskId: Int) = Unit

                            // Captures this context's own id set, so finishes from one context
                            // never clear another's tasks.
                            override fun onHeadlessJsTaskFinish(taskId: Int) {
                                finishHeadlessTask(activeTaskIds, taskId)
                            }
                        },
                    )
                    headlessTaskRecords[headlessContext] = taskRecord
                    shouldAddTaskEventListener = true
                } else {
                    taskRecord = existingRecord
                    shouldAddTaskEventListener = false
                }
            }

            if (shouldAddTaskEventListener) {
                headlessContext.addTaskEventListener(taskRecord.listener)
            }

            val taskId = headlessTaskStarter(
                headlessContext,
                HeadlessJsTaskConfig(TASK_NAME, data, TASK_TIMEOUT_MS, true),
            )
            synchronized(lock) {
                taskRecord.activeTaskIds.add(taskId)
            }
        } catch (ignored: IllegalStateException) {
            // The task could not be started; hold the event.
            toBacklog(pending)
            // Releases only if no other headless task is still active.
            releaseWakeLockIfIdle()
        }
    }

    private fun toBacklog(pending: PendingEvent) {
        // Remote commands go stale without a React context, so they are dropped instead of replayed.
        if (pending.event.type.value.startsWith("event.remote-")) {
            Log.w(
                "TrackPlayer",
                "Dropping ${pending.event.type.value}: no React context; stale remote commands are never replayed.",
            )
            return
        }
        synchronized(lock) {
            // Only the newest progress update is kept, since older positions are superseded.
            if (pending.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED) {
                backlog.removeAll { it.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED }
            }
            backlog.addLast(pending)
            while (backlog.size > BACKLOG_CAP) backlog.removeFirst()
        }
        // Called on every backlog insert; it returns early while a listener is already registered
        // for the host.
        listenForReactContext()
    }

    /**
     * Registers a one-shot listener on the React host so the backlog is drained once a React context
     * is initialized.
     */
    private fun listenForReactContext() {
        // Without a ReactApplication host, held events wait for onReactContextAvailable or a later
        // drain.
        val host = (appContext as? ReactApplication)?.reactHost ?: return

        val listener = synchronized(lock) {
            // Keeps at most one listener per host.
            if (instanceListenerHost === host) return
            instanceListenerHost = host

            val listener = object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    // One-shot: the listener unregisters itself before draining.
                    stopListeningForReactContext(host, this)
                    scheduleDrain()
                }
            }
            instanceListener = listener
            listener
        }

        // On failure the fields are cleared so a later backlog insert can try registering again.
        if (!addReactInstanceEventListener(host, listener)) {
            clearInstanceListener(host, listener)
            return
        }

        // A React context can become available before the listener is registered. Check after
        // registration so neither order strands a pending event.
        if (currentReactContext() != null) {
            stopListeningForReactContext(host, listener)
            scheduleDrain()
        }
    }

    /**
     * Records the attached React context, drops any pending host listener and drains the queue.
     */
    fun onReactContextAvailable(context: ReactApplicationContext) {
        val listenerToRemove = synchronized(lock) {
            // Held weakly so this object never keeps a torn-down context alive.
            attachedContext = WeakReference(context)
            val host = instanceListenerHost
            val listener = instanceListener
            if (host != null && listener != null) host to listener else null
        }
        listenerToRemove?.let { (host, listener) -> stopListeningForReactContext(host, listener) }
        scheduleDrain()
    }

    private fun scheduleDrain() {
        synchronized(lock) {
            if (drainScheduled) return
            drainScheduled = true
        }
        mainHandler.post { drain() }
    }

    private fun stopListeningForReactContext(
        host: ReactHost,
        listener: ReactInstanceEventListener,
    ) {
        removeReactInstanceEventListener(host, listener)
        clearInstanceListener(host, listener)
    }

    /**
     * Clears the registration fields only while they still refer to this [host] and [listener].
     */
    private fun clearInstanceListener(host: ReactHost, listener: ReactInstanceEventListener) {
        synchronized(lock) {
            // Identity check keeps a late callback from clearing a newer registration.
            if (instanceListenerHost === host && instanceListener === listener) {
                instanceListenerHost = null
                instanceListener = null
            }
        }
    }

    private fun addReactInstanceEventListener(
        host: ReactHost,
        listener: ReactInstanceEventListener,
    ): Boolean = try {
        // Looked up reflectively; returns false when the host does not offer this method.
        host.javaClass.getMethod(
            "addReactInstanceEventListener",
            ReactInstanceEventListener::class.java,
        ).invoke(host, listener)
        true
    } catch (ignored: ReflectiveOperationException) {
        false
    }

    private fun removeReactInstanceEventListener(
        host: ReactHost,
        listener: ReactInstanceEventListener,
    ) {
        try {
            host.javaClass.getMethod(
                "removeReactInstanceEventListener",
                ReactInstanceEventListener::class.java,
            ).invoke(host, listener)
        } catch (ignored: ReflectiveOperationException) {
            // The host does not offer this method; nothing to remove.
        }
    }

    /**
     * Bracket a headless delivery with a partial wake lock. It is released once no headless task is
     * active, or when its timeout runs out.
     */
    private fun acquireWakeLock() {
        synchronized(lock) {
            val context = appContext ?: return
            // Created once on first use; not reference counted, so a single release frees it
            // however many acquires came before.
            val partialWakeLock = wakeLock ?: (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackplayer:EventBroker")
                .apply { setReferenceCounted(false) }
                .also { wakeLock = it }
            // Each acquire restarts the timeout, so the lock lasts 6000 ms past the latest
            // headless delivery.
            partialWakeLock.acquire(TASK_TIMEOUT_MS + 1000L)
        }
    }

    private fun releaseWakeLockIfIdle() {
        synchronized(lock) {
            // Other headless deliveries can still be in flight; releasing their wake lock early would
            // let the process freeze mid-event. Each task finish re-runs this check.
            if (headlessTaskRecords.values.any { it.activeTaskIds.isNotEmpty() }) return
            val partialWakeLock = wakeLock
            // The timeout may already have released it; Android throws when releasing an unheld
            // wake lock.
            if (partialWakeLock != null && partialWakeLock.isHeld) partialWakeLock.release()
        }
    }

    private fun finishHeadlessTask(activeTaskIds: MutableSet<Int>, taskId: Int) {
        val wasActive = synchronized(lock) {
            // True only for an id still tracked, so duplicate or unknown finishes never trigger a
            // release.
            activeTaskIds.remove(taskId)
        }
        if (wasActive) releaseWakeLockIfIdle()
    }

    internal fun finishHeadlessTaskForTesting(
        headlessContext: HeadlessJsTaskContext,
        taskId: Int,
    ) {
        val listener = synchronized(lock) {
            headlessTaskRecords[headlessContext]?.listener
        } ?: return
        listener.onHeadlessJsTaskFinish(taskId)
    }

    /**
     * The host's context takes precedence; the attached one is used only while it still has an
     * active instance.
     */
    private fun currentReactContext(): ReactApplicationContext? {
        ((appContext as? ReactApplication)?.reactHost?.currentReactContext as? ReactApplicationContext)
            ?.let { return it }

        val context = synchronized(lock) { attachedContext?.get() }
        return context?.takeIf { it.hasActiveReactInstance() }
    }

    /**
     * Monotonic and counts deep sleep, so the backlog TTL includes time the device spent asleep.
     */
    private fun nowMs(): Long = SystemClock.elapsedRealtime()

    internal fun resetForTesting() {
        synchronized(lock) {
            queue.clear()
            backlog.clear()
            drainScheduled = false
            instanceListener = null
            instanceListenerHost = null
            attachedContext = null
            appContext = null
            wakeLock = null
            headlessTaskRecords.clear()
            headlessTaskStarter = { headlessContext, config -> headlessContext.startTask(config) }
        }
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * The enqueue time is kept so the backlog TTL can be applied when events are replayed.
     */
    private class PendingEvent(val event: EmitEvent, val enqueuedAtMs: Long)

    private class HeadlessTaskRecord(
        val activeTaskIds: MutableSet<Int>,
        val listener: HeadlessJsTaskEventListener,
    )
}
