package com.spotify.sdk.android.playback;

import android.content.Context;

/**
 * Stand-in for the Spotify Android SDK: what a player is created with.
 */
public class Config {

	public Config(Context context, String accessToken, String clientId) {
	}
}
