/*
 * Launches SplashActivity in Robolectric from the package's launcher intent, then prints the
 * application class, the screen's class and the text of every visible text view, walking down from
 * the decor view. It runs as a JUnit test so that Robolectric can host it, and it asserts nothing.
 */
package com.lanvavik.pp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens SplashActivity from a launcher intent, as Android's launcher does, in
 * Robolectric, and prints what its screen shows. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// The call only works after PPApplication.onCreate has stored its context; before that
		// getAppContext returns null and this line would throw.
		System.out.println("Application: " + PPApplication.getAppContext().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit texts extend TextView, so their labels print too.
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed on unchanged, so the listing stays flat whatever the
				// nesting depth.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
