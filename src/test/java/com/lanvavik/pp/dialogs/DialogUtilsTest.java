/*
 * Shows an error dialog and a loading spinner through DialogUtils on a plain Activity, then checks
 * their title, message and state in Robolectric. The error dialog is read after idling the main
 * looper and must close from its neutral button. The spinner must show straight away.
 */
package com.lanvavik.pp.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.lanvavik.pp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	@Test
	public void showsAnErrorDialogAndALoadingSpinner() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUtils.showErrorDialog(activity, R.string.login_fail);
		// Idling runs any work posted to the main looper before the latest dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(activity.getString(R.string.error_dialog_title), shadowOf(error).getTitle().toString());
		assertEquals(activity.getString(R.string.login_fail), shadowOf(error).getMessage().toString());
		// After a tap on the neutral button and another idle, the dialog must be closed.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!error.isShowing());

		// No idle here: the spinner must be showing as soon as the call returns, titled with its
		// first text argument.
		Dialog spinner = DialogUtils.showLoadingSpinnerDialog(activity, "Wait", "Loading tracks");
		assertTrue(spinner.isShowing());
		assertEquals("Wait", shadowOf(spinner).getTitle().toString());
	}
}
