/*
 * Builds a headless JS task config from the start intent's extras, reusing EventBroker's task name
 * and timeout; a null intent or one without extras yields no config.
 */
package com.norrivo.trackplayer

import android.content.Intent

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

@Deprecated("Events are delivered in-process by EventBroker; this service is no longer started.")
class TrackPlayerTaskService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? =
        intent?.extras?.let {
            HeadlessJsTaskConfig(EventBroker.TASK_NAME, Arguments.fromBundle(it), EventBroker.TASK_TIMEOUT_MS, true)
        }
}
