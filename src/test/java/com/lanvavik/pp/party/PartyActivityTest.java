/*
 * Tests the party screen under Robolectric. Each test logs in and opens a fresh channel through
 * open(), the way channel selection does. It then writes backend paths to drive the screen and
 * checks views, started and stopped services, toasts, the sound preference and the notification.
 * open and playTrack are package-visible so the other party tests reuse them; playTrack writes a
 * current_track with a uri, a start time of now, a creator and the given votes. Notification
 * checks inflate the posted notification's content view against the activity and read its text
 * views.
 */
package com.lanvavik.pp.party;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.notification.NotificationHandler;
import com.lanvavik.pp.player.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PartyActivityTest {

	/**
	 * The fields below are all set in openParty, which runs before every test.
	 */
	private String mUid;
	private String mChannelId;
	private ActivityController<PartyActivity> mController;
	private PartyActivity mParty;

	/**
	 * Runs before each test, so every test gets a new channel key and its own activity controller
	 * and never sees another test's data.
	 */
	@Before
	public void openParty() throws Exception {
		mUid = TestUtils.login("alice-code");
		mChannelId = TestUtils.freshKey();
		mController = open(mChannelId, "Attic");
		mParty = mController.get();
	}

	/**
	 * Opens the party of the channel as channel selection does.
	 */
	static ActivityController<PartyActivity> open(String channelId, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartyActivity.class)
				.putExtra(PartyActivity.EXTRA_CHANNEL_ID, channelId)
				.putExtra(PartyActivity.EXTRA_CHANNEL_NAME, name);
		// setup() drives the activity through create, start and resume, so the returned controller
		// holds a live, visible party.
		return Robolectric.buildActivity(PartyActivity.class, intent).setup();
	}

	/**
	 * Writes current_track for the channel as the party's backend would, started now.
	 */
	static void playTrack(String channelId, String trackId, Map<String, Object> votes) {
		Map<String, Object> track = new HashMap<>();
		track.put("uri", "spotify:track:" + trackId);
		track.put("started_at", System.currentTimeMillis());
		track.put("created_by", "bob");
		track.put("votes", votes);
		TestUtils.write("current_track/" + channelId, track);
	}

	private String text(int id) {
		return ((TextView) mParty.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheChannelPagesMenuAndPresenceAndBackStopsThePlayer() throws Exception {
		assertEquals("Attic", text(R.id.party_textview_channelname));
		ViewPager pager = (ViewPager) mParty.findViewById(R.id.party_viewpager_pager);
		// The pager opens on the middle of three pages, and the middle indicator is the selected
		// one.
		assertEquals(1, pager.getCurrentItem());
		ViewGroup indicators = (ViewGroup) mParty.findViewById(R.id.party_layout_pageindicators);
		assertEquals(3, indicators.getChildCount());
		assertTrue(indicators.getChildAt(1).isSelected());
		assertFalse(indicators.getChildAt(0).isSelected());
		// The status line falls back to the nothing-playing text once the channel's empty
		// current_track has been read.
		waitFor(() -> mParty.getString(R.string.status_nothing_playing).equals(text(R.id.party_textview_status)));
		pager.setCurrentItem(0);
		// Page 0 shows the chat status and page 2 the add-songs status. The test then returns to
		// page 1 so later steps see the player page.
		assertEquals(mParty.getString(R.string.status_text_chat), text(R.id.party_textview_status));
		assertTrue(indicators.getChildAt(0).isSelected());
		pager.setCurrentItem(2);
		assertEquals(mParty.getString(R.string.status_text_add_songs), text(R.id.party_textview_status));
		pager.setCurrentItem(1);

		// Opening the party started PlayerService with this channel id as an extra.
		Intent service = shadowOf(mParty).getNextStartedService();
		assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
		assertEquals(mChannelId, service.getStringExtra(PlayerService.EXTRA_CHANNEL_ID));

		String presence = "connected_users/" + mChannelId + "/" + mUid;
		// Presence is a Long timestamp under connected_users/<channel>/<uid>. After it is deleted
		// the test waits for it to come back, so the open party keeps rewriting it.
		assertTrue(TestUtils.read(presence) instanceof Long);
		TestUtils.write(presence, null);
		waitFor(() -> TestUtils.readOnce(presence) != null);

		final View menu = mParty.findViewById(R.id.party_layout_menu);
		// With the menu open, the first back press only closes the menu and does not finish the
		// activity.
		mParty.findViewById(R.id.party_imageview_menubutton).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		mParty.onBackPressed();
		assertFalse(mParty.isFinishing());
		waitFor(() -> menu.getVisibility() == View.GONE);
		// The second back press finishes the activity and stops PlayerService.
		mParty.onBackPressed();
		assertTrue(mParty.isFinishing());
		assertEquals(PlayerService.class.getName(), shadowOf(mParty).getNextStoppedService().getComponent().getClassName());

		// Destroying the activity removes the presence entry.
		mController.pause().stop().destroy();
		waitFor(() -> TestUtils.readOnce(presence) == null);
	}

	@Test
	public void theInviteButtonSharesALinkToTheChannel() throws Exception {
		// Waits until the user's profile is populated, because the invite text includes the user's
		// display name.
		waitFor(() -> mParty.getUsers().getUser(mUid) != null && mParty.getUsers().getUser(mUid).isPopulated());
		((ViewPager) mParty.findViewById(R.id.party_viewpager_pager)).setCurrentItem(0);
		View invite = mParty.findViewById(R.id.party_imageview_addbutton);
		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();
		// The invite click opens a share chooser whose wrapped intent carries the text.
		Intent chooser = waitFor(() -> shadowOf(mParty).getNextStartedActivity());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Alice Andersson") && text.contains("Attic"));
		// The invite id is whatever follows the join-invite prefix in the shared text. The backend
		// maps that id back to this channel under invites/<id>/channel.
		String inviteId = text.substring(text.indexOf("pp://join/invite") + "pp://join/invite".length());
		assertEquals(mChannelId, TestUtils.read("invites/" + inviteId + "/channel"));
	}

	@Test
	public void savesTheCurrentTrackToTheUsersMusicOrSaysItFailed() throws Exception {
		playTrack(mChannelId, "t07", null);
		// The save action is tried only once the status shows a track is playing.
		waitFor(() -> mParty.getString(R.string.status_now_playing).equals(text(R.id.party_textview_status)));
		mParty.findViewById(R.id.party_imageview_menubutton).performClick();
		mParty.findViewById(R.id.party_textview_add_to_spotify).performClick();
		waitFor(() -> mParty.getString(R.string.save_track_success).equals(ShadowToast.getTextOfLatestToast()));

		// The uri is replaced with one the lookup cannot resolve, so a second save is expected to
		// show the failure toast.
		TestUtils.write("current_track/" + mChannelId + "/uri", "spotify:track:nosuch");
		TestUtils.read("current_track/" + mChannelId + "/uri");
		mParty.findViewById(R.id.party_textview_add_to_spotify).performClick();
		waitFor(() -> mParty.getString(R.string.save_track_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void soundOffAndOnFlipTheLabelStoreThePreferenceAndUpdateTheService() throws Exception {
		TextView toggle = (TextView) mParty.findViewById(R.id.party_textview_toggle_sound);
		assertEquals(mParty.getString(R.string.sound_off), toggle.getText().toString());
		// Takes the service start made when the party opened off the queue, so the next
		// getNextStartedService returns the one caused by the toggle.
		shadowOf(mParty).getNextStartedService();
		// Turning sound off flips the label to the sound-on text, stores playback_enabled false
		// and starts the service again for this channel. The second click undoes each of these.
		toggle.performClick();
		assertEquals(mParty.getString(R.string.sound_on), toggle.getText().toString());
		assertFalse(mParty.getSharedPreferences("com.lanvavik.pp.PartyActivity", Context.MODE_PRIVATE)
				.getBoolean("playback_enabled", true));
		assertEquals(mChannelId, shadowOf(mParty).getNextStartedService().getStringExtra(PlayerService.EXTRA_CHANNEL_ID));
		toggle.performClick();
		assertEquals(mParty.getString(R.string.sound_off), toggle.getText().toString());
		assertTrue(mParty.getSharedPreferences("com.lanvavik.pp.PartyActivity", Context.MODE_PRIVATE)
				.getBoolean("playback_enabled", false));
		assertEquals(mChannelId, shadowOf(mParty).getNextStartedService().getStringExtra(PlayerService.EXTRA_CHANNEL_ID));
	}

	@Test
	public void theNotificationShowsTheTrackAndVotesUntilTheUserHasVoted() throws Exception {
		// With voting closed, the notification hides its pump button.
		TestUtils.write("voting/" + mChannelId, false);
		playTrack(mChannelId, "t02", null);
		// Pausing the activity is what makes the notification appear.
		mController.pause();
		final NotificationManager nm = (NotificationManager) mParty.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(NotificationHandler.showingNotification());
		waitFor(() -> "Night Drive".equals(notificationText(nm, R.id.notification_textview_songtitle)));
		assertEquals(mParty.getString(R.string.artist_title, "Neon Coast"), notificationText(nm, R.id.notification_textview_artist));
		assertEquals(View.GONE, notificationView(nm).findViewById(R.id.notification_button_pump).getVisibility());

		TestUtils.write("voting/" + mChannelId, true);
		waitFor(() -> notificationView(nm).findViewById(R.id.notification_button_pump).getVisibility() == View.VISIBLE);
		// The pump broadcast records the user's vote as true. After that the notification hides
		// the vote buttons, here checked on poop.
		mParty.sendBroadcast(new Intent(NotificationHandler.INTENT_ACTION_PUMP));
		assertEquals(true, TestUtils.read("current_track/" + mChannelId + "/votes/" + mUid));
		waitFor(() -> notificationView(nm).findViewById(R.id.notification_button_poop).getVisibility() == View.GONE);

		// Resuming the activity removes notification 593 and clears the showing flag.
		mController.resume();
		assertNull(shadowOf(nm).getNotification(null, 593));
		assertFalse(NotificationHandler.showingNotification());
	}

	@Test
	public void theNotificationFollowsOnlyThePartyItWasLastShownFor() throws Exception {
		playTrack(mChannelId, "t02", null);
		// The service is built from the intent the activity itself started, so it runs for this
		// channel.
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class,
				shadowOf(mParty).getNextStartedService()).create().startCommand(0, 1);
		mController.pause();
		final NotificationManager nm = (NotificationManager) mParty.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> "Night Drive".equals(notificationText(nm, R.id.notification_textview_songtitle)));
		TestUtils.write("current_track/" + mChannelId, null);
		// While nothing plays, the title slot of the notification shows the nothing-playing text.
		waitFor(() -> mParty.getString(R.string.status_nothing_playing).equals(notificationText(nm, R.id.notification_textview_songtitle)));
		playTrack(mChannelId, "t05", null);
		waitFor(() -> "Glass Houses".equals(notificationText(nm, R.id.notification_textview_songtitle)));
		// Tears down the first party and its service before opening a second channel.
		mController.resume();
		mParty.onBackPressed();
		mController.pause().stop().destroy();
		player.destroy();

		String otherId = TestUtils.freshKey();
		playTrack(otherId, "t03", null);
		// Opening and pausing another channel makes the notification follow that party instead.
		ActivityController<PartyActivity> other = open(otherId, "Loft").pause();
		waitFor(() -> "Paper Boats".equals(notificationText(nm, R.id.notification_textview_songtitle)));
		// A new track in the first channel must not reach the notification. The sleep leaves time
		// for any listener still tied to the old channel to act before the title is checked.
		playTrack(mChannelId, "t07", null);
		TestUtils.read("current_track/" + mChannelId + "/uri");
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals("Paper Boats", notificationText(nm, R.id.notification_textview_songtitle));
		// A pump broadcast now votes in the other channel, the one last shown.
		mParty.sendBroadcast(new Intent(NotificationHandler.INTENT_ACTION_PUMP));
		assertEquals(true, TestUtils.read("current_track/" + otherId + "/votes/" + mUid));
		other.resume();
	}

	private View notificationView(NotificationManager nm) {
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// Uses the first posted notification and inflates its content view with the activity as
		// context.
		return notification.contentView.apply(mParty, null);
	}

	private String notificationText(NotificationManager nm, int id) {
		return ((TextView) notificationView(nm).findViewById(id)).getText().toString();
	}
}
