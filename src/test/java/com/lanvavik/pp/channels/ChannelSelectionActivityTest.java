package com.lanvavik.pp.channels;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChannelSelectionActivityTest {

	@Test
	public void showsTheUsersChannelsFirstWithAlbumArtAndATapOpensTheParty() throws Exception {
		String uid = TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		TestUtils.write("channels/" + channelId, Collections.singletonMap("name", "Kitchen"));
		TestUtils.write("current_track/" + channelId + "/uri", "spotify:track:t03");
		TestUtils.write("users/" + uid + "/channels/" + channelId, System.currentTimeMillis());

		final ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		final GridView grid = (GridView) selection.findViewById(R.id.channel_selector_gridview);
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
		assertTrue(channel.getImageUrl().endsWith("/t03-300.png"));
		int last = grid.getAdapter().getCount() - 1;
		assertEquals("chill", ((Channel) grid.getAdapter().getItem(last - 1)).getId());
		assertEquals("lobby", ((Channel) grid.getAdapter().getItem(last)).getId());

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

	private static Integer position(GridView grid, String channelId) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (channelId.equals(((Channel) grid.getAdapter().getItem(i)).getId())) {
				return grid.isLayoutRequested() ? null : i;
			}
		}
		return null;
	}

	@Test
	public void aReusedRowGetsTheNameOfTheChannelItShowsAfterTheListIsReplaced() throws Exception {
		String uid = TestUtils.login("alice-code");
		final String first = TestUtils.freshKey();
		final String second = TestUtils.freshKey();
		TestUtils.write("users/" + uid + "/channels/" + first, 1L);
		TestUtils.write("users/" + uid + "/channels/" + second, 2L);
		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		final GridView grid = (GridView) selection.findViewById(R.id.channel_selector_gridview);
		ChannelSelectionAdapter adapter = (ChannelSelectionAdapter) grid.getAdapter();
		final View firstRow = adapter.getView(waitFor(() -> position(grid, first)), null, grid);
		View secondRow = adapter.getView(position(grid, second), null, grid);

		final String third = TestUtils.freshKey();
		TestUtils.write("users/" + uid + "/channels/" + third, 3L);
		waitFor(() -> position(grid, third));
		adapter.getView(position(grid, second), firstRow, grid);
		adapter.getView(position(grid, first), secondRow, grid);
		TestUtils.write("channels/" + second + "/name", "Attic");
		waitFor(() -> "Attic".equals(((TextView) firstRow.findViewById(R.id.channel_selector_item_text)).getText().toString()));
	}

	@Test
	public void aFailedSubscriptionOpensRelogin() throws Exception {
		String uid = TestUtils.login("alice-code");
		ReflectionHelpers.setStaticField(FirebaseUtils.class, "mUserId", "no.such#user");
		try {
			ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
			Intent next = shadowOf(selection).getNextStartedActivity();
			assertEquals(ReloginActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			ReflectionHelpers.setStaticField(FirebaseUtils.class, "mUserId", uid);
		}
	}

	@Test
	public void theAccessTokenIsRefreshedUntilBackLeavesChannelSelection() throws Exception {
		TestUtils.login("alice-code");
		final String first = SpotifyUtils.getAccessToken();
		LoginUtils.setupRefresh(RuntimeEnvironment.getApplication(), 1);
		String refreshed = waitFor(() -> first.equals(SpotifyUtils.getAccessToken()) ? null : SpotifyUtils.getAccessToken());
		assertNotEquals(first, refreshed);

		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		LoginUtils.setupRefresh(RuntimeEnvironment.getApplication(), 1);
		selection.onBackPressed();
		Thread.sleep(1500);
		assertEquals(refreshed, SpotifyUtils.getAccessToken());
	}
}
