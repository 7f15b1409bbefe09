package com.spotify.sdk.android;

import android.os.Handler;
import android.os.Looper;

import com.spotify.sdk.android.playback.Config;
import com.spotify.sdk.android.playback.Player;

/**
 * Stand-in for the Spotify Android SDK's entry point: hands out a player and reports it
 * initialized later, on the main thread, as the SDK does.
 */
public class Spotify {

	public static Player getPlayer(Config config, Object owner, final Player.InitializationObserver observer) {
		final Player player = new Player(config);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				observer.onInitialized(player);
			}
		});
		return player;
	}

	public static void destroyPlayer(Object owner) {
	}
}
