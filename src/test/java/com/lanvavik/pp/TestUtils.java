package com.lanvavik.pp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvavik.pp.spotify.SpotifyUtils;

import java.util.concurrent.Callable;

/**
 * Test helpers: waiting on the paused main looper, and signing in through SplashActivity.
 */
public class TestUtils {

	/**
	 * Idles the main looper until the condition gives a value other than null or false, for ten
	 * seconds at most.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Returns what the sign-in service would hand back for the redirect URI with this query.
	 */
	public static Intent signInResult(String query) {
		return new Intent().setData(Uri.parse(SpotifyUtils.SPOTIFY_REDIRECT_URI + "?" + query));
	}

	/**
	 * Taps the activity's sign-in button and returns the result for the given code to it.
	 */
	public static void signIn(Activity activity, int buttonId, String code) {
		activity.findViewById(buttonId).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		assertTrue(request.getDataString().contains("response_type=code"));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signInResult("code=" + code));
	}
}
