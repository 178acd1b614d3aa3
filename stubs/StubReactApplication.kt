/*
 * Stand-in for the app's own Application, which is not part of this code; Robolectric runs with it
 * (robolectric.properties). Its ReactHost gives the current React context that a test sets and
 * keeps the instance listeners added to it; it turns on the new architecture that
 * BuildConfig.IS_NEW_ARCHITECTURE_ENABLED asks for.
 */
package com.norrivo.trackplayer.stubs

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults

import `in`.lorbeto.sleek.BuildConfig

import java.lang.reflect.Proxy

class StubReactApplication : Application(), ReactApplication {
    /** What the host gives as its current React context. */
    var currentReactContext: ReactContext? = null

    /** The listeners that are added to the host and not yet removed. */
    val instanceEventListeners = mutableListOf<ReactInstanceEventListener>()

    override val reactNativeHost: ReactNativeHost
        get() = throw UnsupportedOperationException("The new architecture has no ReactNativeHost")

    override val reactHost: ReactHost = Proxy.newProxyInstance(
        ReactHost::class.java.classLoader,
        arrayOf(ReactHost::class.java),
    ) { _, method, args ->
        when (method.name) {
            "getCurrentReactContext" -> currentReactContext
            "addReactInstanceEventListener" -> instanceEventListeners.add(args[0] as ReactInstanceEventListener).let { null }
            "removeReactInstanceEventListener" -> instanceEventListeners.remove(args[0]).let { null }
            else -> throw UnsupportedOperationException("Not part of this stand-in: ${method.name}")
        }
    } as ReactHost

    override fun onCreate() {
        super.onCreate()
        ReactNativeFeatureFlagsForTests.setUp()
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            ReactNativeFeatureFlags.override(ReactNativeNewArchitectureFeatureFlagsDefaults())
        }
    }
}
