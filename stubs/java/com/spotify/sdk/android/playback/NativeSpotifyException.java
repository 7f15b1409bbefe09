package com.spotify.sdk.android.playback;

/**
 * Stand-in for the Spotify Android SDK: what NativePlayer declares that it throws.
 */
public class NativeSpotifyException extends Exception {
}
