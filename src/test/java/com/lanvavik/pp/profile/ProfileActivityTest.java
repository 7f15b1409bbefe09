/*
 * Tests the profile screen opened from channel selection's settings button. It checks the display
 * name and version, that the about text opens a mail chooser, and that logout finishes with
 * RESULT_LOGGED_OUT, which the selection screen answers by starting the splash and finishing. The
 * second test opens the profile for a user whose profile has no name and expects the user id
 * instead.
 */
package com.lanvavik.pp.profile;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanvavik.pp.R;
import com.lanvavik.pp.SplashActivity;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.channels.ChannelSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	@Test
	public void showsTheProfileAndLogoutReturnsToSplash() throws Exception {
		TestUtils.login("alice-code");
		ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class).setup().get();
		selection.findViewById(R.id.channel_selector_imageview_settings).performClick();
		// The request is kept so the profile's result can be fed back to the selection screen
		// later.
		ShadowActivity.IntentForResult request = shadowOf(selection).getNextStartedActivityForResult();

		// The profile is built from the very intent the selection screen started.
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, request.intent).setup().get();
		final TextView name = (TextView) profile.findViewById(R.id.profile_textview_name);
		waitFor(() -> "Alice Andersson".equals(name.getText().toString()));
		assertEquals("Version 1.0", ((TextView) profile.findViewById(R.id.profile_textview_version)).getText().toString());

		profile.findViewById(R.id.profile_textview_about_text).performClick();
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The chooser wraps a SENDTO intent whose mailto address is the app's feedback address
		// string.
		assertEquals(profile.getString(R.string.feedback_email), mail.getData().getSchemeSpecificPart());

		profile.findViewById(R.id.profile_button_logout).performClick();
		assertTrue(profile.isFinishing());
		assertEquals(ProfileActivity.RESULT_LOGGED_OUT, shadowOf(profile).getResultCode());
		// Hands the profile's result back to selection the way Android would once the profile
		// finishes.
		shadowOf(selection).receiveResult(request.intent, shadowOf(profile).getResultCode(), null);
		assertEquals(SplashActivity.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
		assertTrue(selection.isFinishing());
	}

	@Test
	public void aProfileWithNoNameShowsTheUserId() throws Exception {
		TestUtils.login("dave-code");
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		final TextView name = (TextView) profile.findViewById(R.id.profile_textview_name);
		waitFor(() -> "dave".equals(name.getText().toString()));
		// Without a logout the result stays RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
	}
}
