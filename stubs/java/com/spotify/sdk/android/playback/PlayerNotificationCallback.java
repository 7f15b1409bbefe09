package com.spotify.sdk.android.playback;

/**
 * Stand-in for the Spotify Android SDK: receives the player's events and errors.
 */
public interface PlayerNotificationCallback {
	enum EventType {
		PLAY, PAUSE
	}

	enum ErrorType {
		ERROR_PLAYBACK
	}

	void onPlaybackEvent(EventType eventType, PlayerState playerState);

	void onPlaybackError(ErrorType errorType, String message);
}
