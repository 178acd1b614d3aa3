/*
 * Stand-in for a React instance: React Native's runtime needs its native libraries and a JS engine,
 * which the JVM lacks. It is active or not as a test sets it, follows ReactContext's real lifecycle
 * (onHostResume, onHostPause), and keeps what JavaScript would receive through
 * RCTDeviceEventEmitter.emit and AppRegistry.startHeadlessTask.
 */
package com.norrivo.trackplayer.stubs

import android.content.Context

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.appregistry.AppRegistry
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * In React Native the instance checks report whether a React instance exists. Here they all return
 * the settable active flag, which is true by default.
 */
class StubReactContext(base: Context, var active: Boolean = true) : ReactApplicationContext(base) {
    /** Each RCTDeviceEventEmitter.emit: the event name and its payload. */
    val emitted = mutableListOf<Pair<String, Any?>>()

    /** Each AppRegistry.startHeadlessTask. */
    val headlessTasks = mutableListOf<HeadlessTask>()

    data class HeadlessTask(val taskId: Int, val taskKey: String, val data: WritableMap)

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emitted += eventName to data
        }
    }

    private val appRegistry = object : AppRegistry {
        override fun runApplication(appKey: String, appParameters: WritableMap) = unsupported()

        override fun unmountApplicationComponentAtRootTag(rootNodeTag: Int) = unsupported()

        override fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap) {
            headlessTasks += HeadlessTask(taskId, taskKey, data)
        }
    }

    /**
     * React Native returns a proxy that calls into JavaScript for a registered JS module. This
     * class records emits and headless-task starts in lists instead, and throws for any other
     * module.
     */
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
        when (jsInterface) {
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java -> emitter
            AppRegistry::class.java -> appRegistry
            else -> unsupported()
        },
    )!!

    override fun hasActiveReactInstance() = active
    override fun hasActiveCatalystInstance() = active
    override fun hasReactInstance() = active
    override fun hasCatalystInstance() = active
    override fun isBridgeless() = true
    override fun handleException(e: Exception) = throw e

    override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) = false
    override fun getNativeModules(): Collection<NativeModule> = emptyList()
    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? = null
    override fun getNativeModule(moduleName: String): NativeModule? = null
    override fun getCatalystInstance() = unsupported()
    override fun destroy() = Unit
    override fun getJavaScriptContextHolder() = unsupported()
    override fun getJSCallInvokerHolder() = unsupported()
    override fun getFabricUIManager() = unsupported()
    override fun getSourceURL() = unsupported()
    override fun registerSegment(segmentId: Int, path: String, callback: Callback) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not part of this stand-in")
}
