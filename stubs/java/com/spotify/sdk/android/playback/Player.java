package com.spotify.sdk.android.playback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Spotify Android SDK's player, a device that is not rebuilt here: it plays no
 * audio, keeps the state that play and pause give it and reports each change to its callbacks.
 */
public class Player {

	public interface InitializationObserver {
		void onInitialized(Player player);

		void onError(Throwable error);
	}

	private final List<ConnectionStateCallback> mConnectionStateCallbacks = new ArrayList<>();
	private final List<PlayerNotificationCallback> mNotificationCallbacks = new ArrayList<>();
	private PlayerState mState = new PlayerState(false, null, 0);
	private boolean mShutdown;

	public Player(Config config) {
	}

	public void addConnectionStateCallback(ConnectionStateCallback callback) {
		mConnectionStateCallbacks.add(callback);
		callback.onLoggedIn();
	}

	public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
		mNotificationCallbacks.add(callback);
	}

	public void play(PlayConfig playConfig) {
		report(PlayerNotificationCallback.EventType.PLAY,
				new PlayerState(true, playConfig.mUri, playConfig.mInitialPosition));
	}

	public void pause() {
		report(PlayerNotificationCallback.EventType.PAUSE,
				new PlayerState(false, mState.trackUri, mState.positionInMs));
	}

	public void shutdown() {
		mShutdown = true;
		for (ConnectionStateCallback callback : mConnectionStateCallbacks) {
			callback.onLoggedOut();
		}
	}

	private void report(PlayerNotificationCallback.EventType eventType, PlayerState state) {
		if (mShutdown) {
			return;
		}
		mState = state;
		for (PlayerNotificationCallback callback : mNotificationCallbacks) {
			callback.onPlaybackEvent(eventType, state);
		}
	}
}
