package com.spotify.sdk.android.playback;

/**
 * Stand-in for the Spotify Android SDK: the bitrate type that NativePlayer names.
 */
public enum PlaybackBitrate {
	BITRATE_NORMAL
}
