/*
 * Drives SplashActivity in Robolectric from the Spotify sign-in result to the next screen. A good
 * code must open channel selection and sign in to Firebase. A cancelled or refused sign-in must
 * leave the splash screen usable. An invite link must join its channel before channel selection
 * opens. TestUtils.signIn taps the button and hands back a redirect carrying the code, and
 * TestUtils.waitFor idles the main looper while the backend and database answer. All tests share
 * one live database, so new records go under fresh keys.
 */
package com.lanvavik.pp;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvavik.pp.channels.Channel;
import com.lanvavik.pp.channels.ChannelSelectionActivity;
import com.lanvavik.pp.firebase.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void signInOpensChannelSelectionWithThePublicChannels() throws Exception {
		// setup() runs create, start and resume, so the sign-in button is live before the tap.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestUtils.signIn(splash, R.id.splashscreen_button_spotify, "carol-code");
		// Sign-in and the Firebase login finish off the looper, so the test polls until an
		// activity start is recorded instead of reading it once.
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(ChannelSelectionActivity.class.getName(), next.getComponent().getClassName());
		// The user id is expected to follow the sign-in code, carol for carol-code.
		assertEquals("carol", FirebaseUtils.getUserId());

		// Channel selection is built from the very intent the splash screen sent.
		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class, next).setup().get();
		final GridView grid = (GridView) selection.findViewById(R.id.channel_selector_gridview);
		// The grid fills as database answers arrive, so the names are gathered again on each poll
		// until both public channels are shown.
		List<String> names = waitFor(() -> {
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				shown.add(((Channel) grid.getAdapter().getItem(i)).getName());
			}
			return shown.contains("The Lobby") && shown.contains("Chill Out") ? shown : null;
		});
		// Exactly two cells means carol follows no channel of her own, so only the public ones are
		// listed.
		assertEquals(2, names.size());
	}

	@Test
	public void cancelledSignInChangesNothing() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.splashscreen_button_spotify).performClick();
		// The tap starts the Spotify sign-in for a result, and Robolectric also records that start
		// among the plain started activities, so it is taken off here or the assertNull below
		// would see it.
		Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
		shadowOf(splash).getNextStartedActivity();
		// A cancelled result with no data must leave the screen as it was.
		shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
		// The sleep gives any late background work time to end, and the waitFor then idles the
		// looper once, so an activity started late or a changed status text would still be seen
		// below.
		Thread.sleep(500);
		waitFor(() -> true);
		assertTrue(splash.findViewById(R.id.splashscreen_button_spotify).isEnabled());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(splash.getString(R.string.welcome_text),
				((TextView) splash.findViewById(R.id.splashscreen_textview_status)).getText().toString());
	}

	@Test
	public void refusedCodeShowsLoginFailedAndEnablesTheButtonAgain() throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The backend refuses this code, so swapCodeForToken gets a non-200 answer and returns
		// null.
		TestUtils.signIn(splash, R.id.splashscreen_button_spotify, "no-such-code");
		final TextView status = (TextView) splash.findViewById(R.id.splashscreen_textview_status);
		// A failed sign-in must show login_fail and enable the button again so the user can retry;
		// each is polled on its own.
		waitFor(() -> splash.getString(R.string.login_fail).equals(status.getText().toString()));
		waitFor(() -> splash.findViewById(R.id.splashscreen_button_spotify).isEnabled());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void refusedFirebaseLoginReportsFailure() throws Exception {
		final AtomicReference<Boolean> result = new AtomicReference<>();
		// init gets a token that Firebase refuses, and the listener must be called with false; if
		// it is never called, waitFor times out after ten seconds.
		FirebaseUtils.init(RuntimeEnvironment.getApplication(), "eyJhbGciOiJIUzI1NiJ9.eyJ2IjowfQ.c2lnbmF0dXJl", new FirebaseUtils.FirebaseInitListener() {
			@Override
			public void onInitFinished(boolean success) {
				result.set(success);
			}
		});
		waitFor(() -> result.get() != null);
		assertFalse(result.get());
	}

	@Test
	public void inviteLinkAddsTheChannelToTheUsersChannels() throws Exception {
		// Bob signs in first so the test may write the invite and knows whose channels to check.
		String uid = TestUtils.login("bob-code");
		String channelId = TestUtils.freshKey();
		Map<String, Object> invite = new HashMap<>();
		invite.put("channel", channelId);
		// push() makes a unique key on the client, so the invite id cannot clash with other tests
		// on the shared database.
		String inviteId = FirebaseUtils.getFirebase("invites").push().getKey();
		TestUtils.write("invites/" + inviteId, invite);

		String text = RuntimeEnvironment.getApplication().getString(R.string.invite_text, "Bob", "Party", inviteId);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.indexOf("pp://"))));
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		TestUtils.signIn(splash, R.id.splashscreen_button_spotify, "bob-code");
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(ChannelSelectionActivity.class.getName(), next.getComponent().getClassName());
		// addUserToChannel stores System.currentTimeMillis() as the follow value, which the
		// database gives back as a Long.
		assertTrue(TestUtils.read("users/" + uid + "/channels/" + channelId) instanceof Long);
	}

	@Test
	public void badInviteShowsTheJoinFailedToastAndStillOpensChannelSelection() throws Exception {
		// A fresh key names no invite, so addUserToChannel reports No such invite to its listener.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pp://join/invite" + TestUtils.freshKey()));
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		TestUtils.signIn(splash, R.id.splashscreen_button_spotify, "bob-code");
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(ChannelSelectionActivity.class.getName(), next.getComponent().getClassName());
		// The join failure is only a toast; sign-in still ends in channel selection.
		assertEquals(splash.getString(R.string.join_channel_fail), ShadowToast.getTextOfLatestToast());
	}
}
