package com.spotify.sdk.android.playback;

/**
 * Stand-in for the Spotify Android SDK: what the player reports with each event.
 */
public class PlayerState {
	public final boolean playing;
	public final String trackUri;
	public final int positionInMs;

	PlayerState(boolean playing, String trackUri, int positionInMs) {
		this.playing = playing;
		this.trackUri = trackUri;
		this.positionInMs = positionInMs;
	}

	@Override
	public String toString() {
		return (playing ? "playing " : "paused ") + trackUri + " at " + positionInMs + " ms";
	}
}
