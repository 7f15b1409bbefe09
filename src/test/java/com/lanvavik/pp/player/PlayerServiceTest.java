/*
 * Runs PlayerService directly for one channel and watches the player it drives. The player's state
 * is read by reflection from SpotifyUtils' static sPlayer and its mState field, and state()
 * returns null while no player exists. setPlayback writes the same preference the party's sound
 * toggle uses, and the service is started again after each change so it acts on it.
 */
package com.lanvavik.pp.player;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.notification.NotificationHandler;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.spotify.sdk.android.playback.Player;
import com.spotify.sdk.android.playback.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private static PlayerState state() {
		Player player = ReflectionHelpers.getStaticField(SpotifyUtils.class, "sPlayer");
		return player == null ? null : (PlayerState) ReflectionHelpers.getField(player, "mState");
	}

	private static void setPlayback(boolean enabled) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.lanvavik.pp.PartyActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("playback_enabled", enabled).commit();
	}

	@Test
	public void playsTheChannelsTrackFromNowLessStartedAtAndPausesWhenMutedOrNothingPlays() throws Exception {
		TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		Map<String, Object> track = new HashMap<>();
		track.put("uri", "spotify:track:t04");
		// The track started 60 s ago, so playback must begin at 60000 ms or later. The 70000 bound
		// allows up to 10 s of delay in the test.
		track.put("started_at", System.currentTimeMillis() - 60000);
		TestUtils.write("current_track/" + channelId, track);

		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class,
				new Intent().putExtra(PlayerService.EXTRA_CHANNEL_ID, channelId)).create().startCommand(0, 1);
		PlayerState playing = waitFor(() -> state() != null && state().playing ? state() : null);
		assertEquals("spotify:track:t04", playing.trackUri);
		assertTrue(playing.positionInMs >= 60000 && playing.positionInMs < 70000);

		// With playback disabled, a new start command pauses the player. Re-enabling it and
		// starting again resumes playback.
		setPlayback(false);
		service.startCommand(0, 2);
		waitFor(() -> !state().playing);
		setPlayback(true);
		service.startCommand(0, 3);
		waitFor(() -> state().playing);

		// Removing the current track pauses the player.
		TestUtils.write("current_track/" + channelId, null);
		waitFor(() -> !state().playing);

		// Destroying the service releases the player, so state() is null, and leaves no
		// notification showing.
		service.destroy();
		assertNull(state());
		assertFalse(NotificationHandler.showingNotification());
	}
}
