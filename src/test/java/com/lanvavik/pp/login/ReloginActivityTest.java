/*
 * Opens ReloginActivity, signs in through its Spotify button with bob's code, and checks that it
 * finishes with RESULT_OK and that Firebase now has bob as the user.
 */
package com.lanvavik.pp.login;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.firebase.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReloginActivityTest {

	@Test
	public void signingInAgainFinishesWithResultOk() throws Exception {
		final ReloginActivity relogin = Robolectric.buildActivity(ReloginActivity.class).setup().get();
		TestUtils.signIn(relogin, R.id.relogin_button_spotify, "bob-code");
		// waitFor keeps polling while isFinishing gives false, so this waits for the sign-in and
		// the Firebase login to end.
		waitFor(relogin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(relogin).getResultCode());
		// The user id is expected to follow the code, bob for bob-code.
		assertEquals("bob", FirebaseUtils.getUserId());
	}
}
