/*
 * Receives both Spotify connection-state and player notifications in one object and writes each to
 * standard output; it keeps no state and acts on nothing. SpotifyUtils holds a single shared
 * instance, passes it when creating the player and registers it for both kinds of callback.
 */
package com.lanvavik.pp.spotify;

import com.spotify.sdk.android.playback.ConnectionStateCallback;
import com.spotify.sdk.android.playback.PlayerNotificationCallback;
import com.spotify.sdk.android.playback.PlayerState;

public class SpotifyNotificationListener implements PlayerNotificationCallback, ConnectionStateCallback {

	public SpotifyNotificationListener() {
	}
	@Override
	public void onLoggedIn() {
		System.out.println("Logged in to Spotify");
	}

	@Override
	public void onLoggedOut() {
		System.out.println("Logged out from Spotify");
	}

	@Override
	public void onLoginFailed(Throwable throwable) {
		// Nothing else reacts to a failed login here.
		throwable.printStackTrace();
	}

	@Override
	public void onTemporaryError() {
		System.out.println("onTemporaryError");
	}

	@Override
	public void onConnectionMessage(String s) {
		System.out.println("Got connection message " + s);
	}

	@Override
	public void onPlaybackEvent(EventType eventType, PlayerState playerState) {
		System.out.println("Playback event " + eventType + ", state is " + playerState);
	}

	@Override
	public void onPlaybackError(ErrorType errorType, String s) {
		System.out.println("Got playback error " + errorType + ", " + s);
	}
}
