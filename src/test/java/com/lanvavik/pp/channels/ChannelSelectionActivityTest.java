/*
 * Runs ChannelSelectionActivity in Robolectric against the shared live database after
 * TestUtils.login. Each test writes channels, current tracks and follows under fresh keys, then
 * polls the grid's adapter until the screen catches up. It checks ordering, cell text and album
 * art, the tap that opens a party, the switch to relogin when the subscription fails, and the
 * access-token refresh that back must stop. Public data a test adds is removed again.
 */
package com.lanvavik.pp.channels;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.login.LoginUtils;
import com.lanvavik.pp.login.ReloginActivity;
import com.lanvavik.pp.party.PartyActivity;
import com.lanvavik.pp.spotify.SpotifyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChannelSelectionActivityTest {

	@Test
	public void showsTheUsersChannelsFirstWithAlbumArtAndATapOpensTheParty() throws Exception {
		String uid = TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		// The channel needs a name, a current track for its art and a follow entry under the user
		// before the screen opens.
		TestUtils.write("channels/" + channelId, Collections.singletonMap("name", "Kitchen"));
		TestUtils.write("current_track/" + channelId + "/uri", "spotify:track:t03");
		TestUtils.write("users/" + uid + "/channels/" + channelId, System.currentTimeMillis());

		final ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		final GridView grid = (GridView) selection.findViewById(R.id.channel_selector_gridview);
		// The poll waits until the channel is listed and also has an image URL, since the art may
		// show up after the name.
		final Channel channel = waitFor(() -> {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				Channel shown = (Channel) grid.getAdapter().getItem(i);
				if (channelId.equals(shown.getId()) && shown.getImageUrl() != null) {
					return shown;
				}
			}
			return null;
		});
		assertEquals("Kitchen", channel.getName());
		// The image URL must end in the track id t03 from spotify:track:t03 followed by -300.png.
		assertTrue(channel.getImageUrl().endsWith("/t03-300.png"));
		int last = grid.getAdapter().getCount() - 1;
		// The user's channels come first, and the two public channels fill the last two places,
		// chill then lobby.
		assertEquals("chill", ((Channel) grid.getAdapter().getItem(last - 1)).getId());
		assertEquals("lobby", ((Channel) grid.getAdapter().getItem(last)).getId());

		// waitFor returns 0 here because it only treats null and false as not done; the loop then
		// walks to the new channel, which assumes its cell is among those laid out from position
		// 0.
		int position = waitFor(() -> grid.getChildCount() > 0 ? 0 : null);
		while (!channelId.equals(((Channel) grid.getAdapter().getItem(position)).getId())) {
			position++;
		}
		grid.getChildAt(position).performClick();
		Intent party = shadowOf(selection).getNextStartedActivity();
		assertEquals(PartyActivity.class.getName(), party.getComponent().getClassName());
		assertEquals(channelId, party.getStringExtra(PartyActivity.EXTRA_CHANNEL_ID));
		assertEquals("Kitchen", party.getStringExtra(PartyActivity.EXTRA_CHANNEL_NAME));
	}

	/**
	 * Cell i shows the adapter item at getFirstVisiblePosition() + i; its text must equal that
	 * channel's name, and a channel with no name yet counts as a mismatch.
	 */
	private static boolean everyCellShowsItsChannelsName(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			String name = ((Channel) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).getName();
			TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.channel_selector_item_text);
			if (name == null || !name.equals(text.getText().toString())) {
				return false;
			}
		}
		// An empty grid fails, so a screen that has laid out no cell cannot pass.
		return grid.getChildCount() > 0;
	}

	@Test
	public void everyCellShowsItsChannelsNameAfterTheUsersChannelsChangeBehindAnotherScreen() throws Exception {
		String uid = TestUtils.login("dave-code");
		ActivityController<ChannelSelectionActivity> controller = Robolectric.buildActivity(ChannelSelectionActivity.class).setup();
		final GridView grid = (GridView) controller.get().findViewById(R.id.channel_selector_gridview);
		waitFor(() -> everyCellShowsItsChannelsName(grid));

		// The writes land while the screen is paused, as when the user is on another screen, and
		// resume must bring the grid up to date.
		controller.pause();
		String garage = TestUtils.freshKey();
		TestUtils.write("channels/" + garage, Collections.singletonMap("name", "Garage Band"));
		TestUtils.write("users/" + uid + "/channels/" + garage, 1L);
		TestUtils.write("current_track/" + garage + "/uri", "spotify:track:t05");
		String attic = TestUtils.freshKey();
		TestUtils.write("channels/" + attic, Collections.singletonMap("name", "Attic"));
		TestUtils.write("users/" + uid + "/channels/" + attic, 2L);
		controller.resume();
		// Four cells are required, and every cell's text must still match its channel after the
		// adapter changed.
		waitFor(() -> grid.getAdapter().getCount() == 4 && everyCellShowsItsChannelsName(grid));

		// Renaming a followed channel must refresh its cell; Attic, followed with the value 2, is
		// expected at index 1.
		TestUtils.write("channels/" + attic + "/name", "Loft");
		waitFor(() -> "Loft".equals(((Channel) grid.getAdapter().getItem(1)).getName()) && everyCellShowsItsChannelsName(grid));
		String rooftop = TestUtils.freshKey();
		// A new public channel must show up as a fifth cell.
		TestUtils.write("public_channels/" + rooftop + "/name", "Rooftop");
		try {
			waitFor(() -> grid.getAdapter().getCount() == 5 && everyCellShowsItsChannelsName(grid));
		} finally {
			// The public channel is removed even when the wait fails, since other tests count the
			// public channels on the shared database.
			TestUtils.write("public_channels/" + rooftop, null);
		}
	}

	@Test
	public void aFailedSubscriptionOpensRelogin() throws Exception {
		String uid = TestUtils.login("alice-code");
		// A user id containing . and #, which Firebase does not allow in a path key, makes the
		// screen's subscription fail.
		ReflectionHelpers.setStaticField(FirebaseUtils.class, "mUserId", "no.such#user");
		try {
			ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
			// The start is read right after setup with no waitFor, so the relogin screen must
			// already have been started by then.
			Intent next = shadowOf(selection).getNextStartedActivity();
			assertEquals(ReloginActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// The real uid is put back even on failure, because FirebaseUtils is static and later
			// tests rely on it.
			ReflectionHelpers.setStaticField(FirebaseUtils.class, "mUserId", uid);
		}
	}

	@Test
	public void theAccessTokenIsRefreshedUntilBackLeavesChannelSelection() throws Exception {
		TestUtils.login("alice-code");
		final String first = SpotifyUtils.getAccessToken();
		// With expiresIn 1 the delay is 1 / 2 = 0 seconds, so the refresh runs at once on the
		// timer's thread, and the test polls until the token differs.
		LoginUtils.setupRefresh(RuntimeEnvironment.getApplication(), 1);
		String refreshed = waitFor(() -> first.equals(SpotifyUtils.getAccessToken()) ? null : SpotifyUtils.getAccessToken());
		assertNotEquals(first, refreshed);

		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		// Two seconds refresh after one, so back comes first; one second refreshes at once.
		LoginUtils.setupRefresh(RuntimeEnvironment.getApplication(), 2);
		// Back must cancel the pending refresh; the 2000 ms sleep outlasts its 1000 ms delay, so a
		// timer still running would replace the token and fail the assert.
		selection.onBackPressed();
		Thread.sleep(2000);
		assertEquals(refreshed, SpotifyUtils.getAccessToken());
	}
}
