/*
 * Tests the player page of the party. Title, artist, countdown and the vote buttons follow
 * current_track and voting, the user's own vote disables both buttons, and voters are passed to
 * PooperView. The voter list is read from PooperView's private mVoters field by reflection, and
 * each entry's thumb is read the same way, so renaming either field breaks these tests.
 */
package com.lanvavik.pp.party;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingFramentTest {

	@Test
	public void showsTheTrackCountsDownAndTakesTheUsersOwnVote() throws Exception {
		String uid = TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		final PartyActivity party = PartyActivityTest.open(channelId, "Porch").get();
		final View guide = party.findViewById(R.id.player_layout_nothing_playing);
		// The nothing-playing guide stays visible until a current track exists.
		waitFor(() -> guide.getVisibility() == View.VISIBLE);

		TestUtils.write("voting/" + channelId, true);
		PartyActivityTest.playTrack(channelId, "t01", null);
		final TextView title = (TextView) party.findViewById(R.id.player_textview_songtitle);
		waitFor(() -> "Morning Sun".equals(title.getText().toString()));
		assertEquals(party.getString(R.string.artist_title, "The Larks"),
				((TextView) party.findViewById(R.id.player_textview_artist)).getText().toString());
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(View.VISIBLE, party.findViewById(R.id.player_countdown_view).getVisibility());
		final View pump = party.findViewById(R.id.player_imageview_pump);
		final View poop = party.findViewById(R.id.player_imageview_poop);
		assertTrue(pump.isEnabled() && poop.isEnabled());

		// A vote from another user leaves both buttons enabled. Only the user's own vote disables
		// them.
		TestUtils.write("current_track/" + channelId + "/votes/bob", false);
		TestUtils.readOnce("current_track/" + channelId + "/votes/bob");
		assertTrue(pump.isEnabled() && poop.isEnabled());

		pump.performClick();
		// Pressing pump writes true under the user's id in the track's votes.
		assertEquals(true, TestUtils.read("current_track/" + channelId + "/votes/" + uid));
		waitFor(() -> !pump.isEnabled() && !poop.isEnabled());
		assertEquals(party.getString(R.string.you_pumped),
				((TextView) party.findViewById(R.id.player_textview_youraction)).getText().toString());
		final PooperView pooper = (PooperView) party.findViewById(R.id.player_pooperview);
		// The lambda yields null until PooperView holds exactly one voter, the user who just
		// pumped.
		List<?> voters = waitFor(() -> {
			List<?> shown = ReflectionHelpers.getField(pooper, "mVoters");
			return shown.size() == 1 ? shown : null;
		});
		assertNotNull(ReflectionHelpers.getField(voters.get(0), "thumb"));

		// Clearing the track brings the nothing-playing guide back.
		TestUtils.write("current_track/" + channelId, null);
		waitFor(() -> guide.getVisibility() == View.VISIBLE);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void votersShowWhenTheirPictureIsAlreadyThumbSizedOrIsNoImage() throws Exception {
		TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		// Base image location, taken by stripping the file name from the stored profile picture
		// URL.
		String images = ((String) TestUtils.read("profiles/alice/profile_picture")).replace("alice.png", "");
		String sized = TestUtils.freshKey();
		String broken = TestUtils.freshKey();
		// One voter's picture is already at the thumb size, and the other's points at a track path
		// instead of an image.
		TestUtils.write("profiles/" + sized + "/profile_picture", images + "sized-40.png");
		TestUtils.write("profiles/" + broken + "/profile_picture", images.replace("images/", "v1/tracks/t01"));
		TestUtils.write("voting/" + channelId, true);
		PartyActivityTest.playTrack(channelId, "t01", null);
		PartyActivity party = PartyActivityTest.open(channelId, "Porch").get();
		for (String voter : new String[] {sized, broken}) {
			// Each voter is marked connected and pumps, so both should appear in the voter list.
			TestUtils.write("connected_users/" + channelId + "/" + voter, System.currentTimeMillis());
			TestUtils.write("current_track/" + channelId + "/votes/" + voter, true);
		}
		final PooperView pooper = (PooperView) party.findViewById(R.id.player_pooperview);
		List<?> voters = waitFor(() -> {
			List<?> shown = ReflectionHelpers.getField(pooper, "mVoters");
			return shown.size() == 2 ? shown : null;
		});
		for (Object voter : voters) {
			Bitmap thumb = ReflectionHelpers.getField(voter, "thumb");
			// A voter whose picture is not an image may have no thumb, but a thumb that is kept
			// must not be recycled.
			assertTrue(thumb == null || !thumb.isRecycled());
		}
	}

	@Test
	public void aTrackPlayingBeforeThePartyOpensShowsAndClosedVotingDisablesTheButtons() throws Exception {
		TestUtils.login("alice-code");
		String channelId = TestUtils.freshKey();
		TestUtils.write("voting/" + channelId, true);
		// The vote from another user exists before the party opens, so the first read of the track
		// already includes it.
		PartyActivityTest.playTrack(channelId, "t08", Collections.singletonMap("bob", (Object) true));
		PartyActivity party = PartyActivityTest.open(channelId, "Porch").get();
		final TextView title = (TextView) party.findViewById(R.id.player_textview_songtitle);
		waitFor(() -> "Blue Hour".equals(title.getText().toString()));
		final View pump = party.findViewById(R.id.player_imageview_pump);
		assertTrue(pump.isEnabled());
		// Closing voting disables both vote buttons and hides the countdown.
		TestUtils.write("voting/" + channelId, false);
		waitFor(() -> !pump.isEnabled());
		assertFalse(party.findViewById(R.id.player_imageview_poop).isEnabled());
		assertEquals(View.GONE, party.findViewById(R.id.player_countdown_view).getVisibility());
	}
}
