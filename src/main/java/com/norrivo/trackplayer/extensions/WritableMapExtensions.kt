package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Builds a map for JavaScript, putting each value by its type. The map comes from
 * [Arguments.createMap], since React Native's JS calls take only its native map.
 */
fun writableMapOf(vararg pairs: Pair<String, Any?>): WritableMap =
    Arguments.createMap().apply {
        for ((key, value) in pairs) {
            when (value) {
                null -> putNull(key)
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Number -> putDouble(key, value.toDouble())
                is ReadableMap -> putMap(key, value)
                else -> throw IllegalArgumentException("Unsupported value for \"$key\": ${value.javaClass}")
            }
        }
    }
