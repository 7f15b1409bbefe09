package com.lanvavik.pp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvavik.pp.R;
import com.lanvavik.pp.login.ReloginActivity;

/**
 * Utility class for displaying dialogs
 */
public class DialogUtils {

    /**
     * Show an error dialog with a provided message
     * @param activity Activity that this dialog is attached to
     * @param message The message to appear inside the body of the dialog
     */
    public static final void showErrorDialog(final Activity activity, final int message) {
        // Posted to the UI thread so that callers on background threads can show the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder db = new AlertDialog.Builder(activity);
                // OK only dismisses the dialog.
                db.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                db.setTitle(R.string.error_dialog_title);
                db.setMessage(message);
                db.show();
            }
        });
    }

    /**
     * Prompt the user to go through the ReloginActivity and refresh their login
     * @param activity Base activity that started the re-login from
     */
    public static final void showReloginDialog(Activity activity) {
        // Opens ReloginActivity directly rather than showing a dialog. No result is requested.
        Intent intent = new Intent(activity.getApplicationContext(), ReloginActivity.class);
        activity.startActivity(intent);
    }


    /**
     * Show a loading spinner dialog with the provided text
     * @param activity Base activity that launched this dialog
     * @param title The title/bolded text to display before the body
     * @param text The main text of the loading spinner
     * @return the dialog object that is being displayed
     */
    public static final Dialog showLoadingSpinnerDialog(Activity activity, String title, String text) {
        // This runs on the caller's thread, unlike showErrorDialog, so call it from the UI thread.
        // The caller must dismiss the returned dialog.
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle(title);
        pd.setMessage(text);
        pd.show();
        return pd;
    }
}
