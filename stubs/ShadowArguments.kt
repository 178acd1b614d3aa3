/*
 * Stand-in for React Native's native map: Arguments.createMap() makes a WritableNativeMap, which
 * needs React Native's native library. This Robolectric shadow, named in robolectric.properties,
 * makes it a JavaOnlyMap, so Arguments.createMap and Arguments.fromBundle work on the JVM.
 */
package com.norrivo.trackplayer.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
