package com.lanvavik.pp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.login.LoginUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helpers: waiting on the paused main looper, signing in, and reading and writing the
 * shared database.
 */
public class TestUtils {

	/**
	 * Idles the main looper until the condition gives a value other than null or false, for ten
	 * seconds at most.
	 */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Taps the activity's sign-in button and returns the result for the given code to it.
	 */
	public static void signIn(Activity activity, int buttonId, String code) {
		activity.findViewById(buttonId).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		assertTrue(request.getDataString().contains("response_type=code"));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(SpotifyUtils.SPOTIFY_REDIRECT_URI + "?code=" + code)));
	}

	/**
	 * Signs in with the stand-in sign-in code through LoginUtils and FirebaseUtils, as the sign-in
	 * screens do, and returns the user id.
	 */
	public static String login(String code) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String[] tokens = LoginUtils.swapCodeForToken(context, code);
		String jwt = LoginUtils.getFirebaseJwtForTokens(context, tokens[0], tokens[1], tokens[2]);
		final AtomicReference<Boolean> result = new AtomicReference<>();
		FirebaseUtils.init(context, jwt, new FirebaseUtils.FirebaseInitListener() {
			@Override
			public void onInitFinished(boolean success) {
				result.set(success);
			}
		});
		assertTrue(waitFor(result::get));
		return FirebaseUtils.getUserId();
	}

	/**
	 * Reads the value at the path once it is there.
	 */
	public static Object read(final String path) throws Exception {
		return waitFor(() -> readOnce(path));
	}

	/**
	 * Reads the value at the path as the database has it now, or null.
	 */
	public static Object readOnce(String path) throws Exception {
		final AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
		FirebaseUtils.getFirebase(path).addListenerForSingleValueEvent(new PPValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				snapshot.set(dataSnapshot);
			}
		});
		return waitFor(snapshot::get).getValue();
	}

	/**
	 * Writes a value at the path, as another user or the party's backend would.
	 */
	public static void write(String path, Object value) {
		FirebaseUtils.getFirebase(path).setValue(value);
	}

	/**
	 * A key that no other test uses, since the database is shared.
	 */
	public static String freshKey() {
		return "k" + System.nanoTime();
	}
}
