/*
 * Walks the user through signing in to Spotify again and then re-authenticating with Firebase. A
 * button press starts the Spotify sign-in, and its result returns in onActivityResult under a
 * fixed request code. A received code hides the button and runs completeSignIn on a background
 * thread, which swaps the code for tokens, schedules their refresh, gets a Firebase JWT and passes
 * it to FirebaseUtils.init. Success sets RESULT_OK and closes the activity, while each failure
 * path shows a status message and re-enables the button.
 */
package com.lanvavik.pp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;

public class ReloginActivity extends Activity {

    /**
     * Passed to the Spotify sign-in and matched in onActivityResult to pick out its result from
     * others.
     */
    private static final int SPOTIFY_SIGNIN_REQUEST_ID = 44;

    private Animation mTextInAnimation;
    private Animation mTextOutAnimation;
    private Animation mButtonInAnimation;
    private Animation mButtonOutAnimation;
    private TextView mStatusText;
    private View mLoginButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.relogin);

        mTextInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mTextOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        mStatusText = (TextView) findViewById(R.id.relogin_textview_status);

        // Loaded separately from the text animations, so the button and the status text each run
        // their own Animation objects.
        mButtonInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mButtonOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        mLoginButton = findViewById(R.id.relogin_button_spotify);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInToSpotify();
            }
        });
    }

    private void signInToSpotify() {
        SpotifyUtils.signIn(this, SPOTIFY_SIGNIN_REQUEST_ID);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are only handed to super.
        if (requestCode == SPOTIFY_SIGNIN_REQUEST_ID) {
            boolean gotCodeFromSpotify = SpotifyUtils.handleSignInResponse(
                    getApplicationContext(), resultCode, data);

            // If no code came back nothing changes, and the button stays enabled for another try.
            if (gotCodeFromSpotify) {
                updateStatusText(R.string.loading_text);
                mLoginButton.startAnimation(mButtonOutAnimation);
                // Disabling the button stops a second sign-in from starting while this one is in
                // progress.
                mLoginButton.setEnabled(false);

                completeSignIn();
            }
        }
    }

    /**
     * Continue the login steps of getting tokens, then Firebase and finally
     * generating the login credentials that Firebase and Spotify need.
     */
    private void completeSignIn() {
        // The token swap and the JWT request run off the UI thread; view changes made from here go
        // through runOnUiThread, or through updateStatusText, which posts itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Generate relevant Spotify tokens
                String[] tokens = LoginUtils.swapCodeForToken(getApplicationContext(), SpotifyUtils.getCode());
                // A null tokens array skips straight to the login_fail handling at the end.
                if (tokens != null) {
                    // Setup refresh timer for Spotify API token
                    LoginUtils.setupRefresh(getApplicationContext(), Integer.parseInt(tokens[2]));

                    // Login with Firebase
                    String jwt = LoginUtils.getFirebaseJwtForTokens(getApplicationContext(),
                            tokens[0], tokens[1], tokens[2]);
                    // A null JWT also falls through to the login_fail handling.
                    if (jwt != null) {
                        try {
                            FirebaseUtils.init(getApplicationContext(), jwt,
                                    new FirebaseUtils.FirebaseInitListener() {
                                        @Override
                                        public void onInitFinished(boolean success) {
                                            // Only success finishes. A failure leaves the
                                            // button enabled for another try.
                                            if (success) {
                                                setResult(RESULT_OK);
                                                finish();
                                            } else {
                                                updateStatusText(R.string.login_fail);
                                                mLoginButton.startAnimation(mButtonInAnimation);
                                                mLoginButton.setEnabled(true);
                                            }
                                        }
                                    });
                            // Returning here skips the generic failure block, so the outcome is
                            // handled only by the listener above.
                            return;
                        } catch (NullPointerException e) {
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
                            // Returning prevents the generic login_fail message from replacing the
                            // firebase_bug message.
                            return;
                        }
                    }
                }

                // updateStatusText posts its own work to the UI thread, so it can be called from
                // this thread directly, while the button changes below need their own
                // runOnUiThread.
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
     * Animate the status text out, then back in with a new set text
     * @param textid Resource string identifier for the string displaying in the text
     */
    private void updateStatusText(final int textid) {
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // Each call sets a new listener on the shared fade-out animation, replacing the
                  // one from any earlier call.
                  mTextOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                      @Override
                      public void onAnimationStart(Animation animation) {
                      }

                      @Override
                      public void onAnimationEnd(Animation animation) {
                          mStatusText.startAnimation(mTextOutAnimation);
                          // The text is swapped only after the fade-out has ended, then the view
                          // fades back in with the new string.
                          mStatusText.setText(textid);
                          mStatusText.startAnimation(mTextInAnimation);
                      }

                      @Override
                      public void onAnimationRepeat(Animation animation) {
                      }
                  });

                  // Starting the fade-out is what later fires the listener set above.
                  mStatusText.startAnimation(mTextOutAnimation);
              }
          });
    }
}
