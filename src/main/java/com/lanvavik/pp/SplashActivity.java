/*
 * Runs sign-in: the button starts Spotify sign-in, onActivityResult checks the answer, and a
 * background thread swaps the code for tokens, schedules token refresh, fetches a Firebase JWT and
 * initializes Firebase. When initialization succeeds, the activity joins the channel from an
 * invite link if there is one and then opens channel selection. When any step fails, it shows a
 * status message and brings the login button back. The invite id is read in onCreate and used only
 * after Firebase is ready. Status changes go through updateStatusText, which moves the work to the
 * UI thread.
 */
package com.lanvavik.pp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lanvavik.pp.channels.ChannelSelectionActivity;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.login.LoginUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;

public class SplashActivity extends Activity {

	/**
	 * Passed to SpotifyUtils.signIn and matched in onActivityResult; results that carry any other
	 * request code are ignored.
	 */
	private static final int SPOTIFY_SIGNIN_REQUEST_ID = 7;
	private String mInviteId;
	private View mLoginButton;
	private TextView mStatusText;
	private Animation mButtonInAnimation;
	private Animation mButtonOutAnimation;
	private Animation mTextInAnimation;
	private Animation mTextOutAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		mButtonInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		mButtonOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		mTextInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		mTextOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		mStatusText = (TextView) findViewById(R.id.splashscreen_textview_status);
		mLoginButton = findViewById(R.id.splashscreen_button_spotify);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInToSpotify();
			}
		});

		// For a view intent, the data string is split on "invite", and only a split into exactly
		// two parts sets mInviteId. For example, "x/invite123" gives "123", while a string that
		// contains "invite" twice gives three parts and leaves the id null.
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			if (data.contains("invite")) {
				String[] dataparts = data.split("invite");
				if (dataparts.length == 2) {
					mInviteId = dataparts[1];
				}
			}
		}

	}

	private void signInToSpotify() {
		SpotifyUtils.signIn(this, SPOTIFY_SIGNIN_REQUEST_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SPOTIFY_SIGNIN_REQUEST_ID) {
			boolean gotCodeFromSpotify = SpotifyUtils.handleSignInResponse(getApplicationContext(), resultCode, data);
			if (gotCodeFromSpotify) {
				updateStatusText(R.string.loading_text);
				// Fades out and disables the button so that a second sign-in cannot start while
				// this one runs.
				mLoginButton.startAnimation(mButtonOutAnimation);
				mLoginButton.setEnabled(false);
				completeSignIn();
			}
		}
	}

	private void completeSignIn() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// tokens[2] is parsed as an int for the refresh setup, and all three entries go to
				// the JWT request; a non-numeric value would throw NumberFormatException on this
				// thread.
				String[] tokens = LoginUtils.swapCodeForToken(getApplicationContext(), SpotifyUtils.getCode());
				if (tokens != null) {
					LoginUtils.setupRefresh(getApplicationContext(), Integer.parseInt(tokens[2]));
					String jwt = LoginUtils.getFirebaseJwtForTokens(getApplicationContext(), tokens[0], tokens[1],
							tokens[2]);
					if (jwt != null) {

						try {
							// On success, the channel selector opens, after an optional invite
							// join. On failure, the status text shows the error and the button
							// fades back in and is enabled.
							FirebaseUtils.init(getApplicationContext(), jwt, new FirebaseUtils.FirebaseInitListener() {
								@Override
								public void onInitFinished(boolean success) {
									if (success) {
										if (mInviteId != null) {
											LoginUtils.addUserToChannel(mInviteId, new Firebase.CompletionListener() {
												@Override
												public void onComplete(FirebaseError firebaseError, Firebase firebase) {
													if (firebaseError != null) {
														Toast.makeText(getApplicationContext(),
																R.string.join_channel_fail, Toast.LENGTH_LONG)
																.show();
													}
													// The selector opens even when joining the invited
													// channel fails; the toast is the only sign of the
													// failure.
													launchChannelSelector();
												}
											});
										} else {
											launchChannelSelector();
										}
									} else {
										updateStatusText(R.string.login_fail);
										mLoginButton.startAnimation(mButtonInAnimation);
										mLoginButton.setEnabled(true);
									}
								}
							});
						} catch (NullPointerException e) {
							// Workaround for Firebase bug which is causing
							// crashes.
							Firebase.goOffline();
							Firebase.goOnline();
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateStatusText(R.string.firebase_bug);
									mLoginButton.startAnimation(mButtonInAnimation);
									mLoginButton.setEnabled(true);
								}
							});
						}
						// Skips the generic failure handling below, which therefore runs only when
						// the token swap or the JWT request returned null.
						return;
					}
				}
				updateStatusText(R.string.login_fail);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoginButton.startAnimation(mButtonInAnimation);
						mLoginButton.setEnabled(true);
					}
				});
			}
		}).start();
	}

	/**
	 * Fades the status text out, and when that fade ends the listener sets the new text and starts
	 * the fade-in. Wrapping the work in runOnUiThread lets the sign-in thread call this method.
	 */
	private void updateStatusText(final int textid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTextOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mStatusText.startAnimation(mTextOutAnimation);
						mStatusText.setText(textid);
						mStatusText.startAnimation(mTextInAnimation);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				mStatusText.startAnimation(mTextOutAnimation);

			}
		});
	}

	/**
	 * finish removes the splash screen from the back stack, so pressing back in channel selection
	 * does not return here.
	 */
	private void launchChannelSelector() {
		Intent intent = new Intent(getApplicationContext(), ChannelSelectionActivity.class);
		startActivity(intent);
		finish();
	}
}
