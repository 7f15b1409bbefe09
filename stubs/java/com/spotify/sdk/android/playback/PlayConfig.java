package com.spotify.sdk.android.playback;

/**
 * Stand-in for the Spotify Android SDK: a track to play and the position to start it from.
 */
public class PlayConfig {
	final String mUri;
	int mInitialPosition;

	private PlayConfig(String uri) {
		mUri = uri;
	}

	public static PlayConfig createFor(String uri) {
		return new PlayConfig(uri);
	}

	public PlayConfig withInitialPosition(int positionMs) {
		mInitialPosition = positionMs;
		return this;
	}
}
