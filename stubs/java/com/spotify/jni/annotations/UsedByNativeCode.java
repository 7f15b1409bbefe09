package com.spotify.jni.annotations;

/**
 * Stand-in for the Spotify Android SDK: the marker that the SDK's callback interfaces carry.
 */
public @interface UsedByNativeCode {
}
