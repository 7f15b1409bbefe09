package com.lanvavik.pp.firebase;

import android.content.Context;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lanvavik.pp.PPApplication;
import com.lanvavik.pp.R;

/**
 * Holds the repository root and the signed-in user id for the whole app.
 */
public class FirebaseUtils {
    private final static String FIREBASE_REPO = PPApplication.getAppContext().getString(R.string.firebase_repo);

    /**
     * Set only by a successful init. It is null before then, and a failed init leaves any earlier
     * id in place.
     */
    private static String mUserId;

    public interface FirebaseInitListener {
        void onInitFinished(boolean success);
    }

    /**
     * Setup a link to the Firebase repository and authenticate with the provided Firebase JWT
     *
     * @param context Context to use for Firebase init and login
     * @param token JWT used as a custom token for logging in to Firebase
     * @param listener Listener to call back to when login has finished, with true on success
     *                 and false if the authentication failed
     */
    public static void init(Context context, String token, final FirebaseInitListener listener) {
        // The Android context must be set before any Firebase reference is created.
        Firebase.setAndroidContext(context);
        Firebase firebase = new Firebase(FIREBASE_REPO);
        firebase.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                mUserId = authData.getUid();
                // The user id is stored before the listener runs, so the callback can already use
                // getUserId.
                listener.onInitFinished(true);
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                listener.onInitFinished(false);
            }
        });
    }

    /**
     * Get a link the a firebase repository at a given path.
     *
     * One must be authenticated with Firebase before calling this
     * @param path Path in the Firebase repo to link to. Paths in the Firebase repo
     *             are separated by forward slashes, eg. "users/12345/channels"
     * @return Link to the provided Firebase path, or null if it couldn't be created
     */
    public static Firebase getFirebase(String path) {
        Firebase firebase = null;
        try {
            // The path is appended straight to the root, which ends in a slash, so the path should
            // not start with one.
            firebase = new Firebase(FIREBASE_REPO + path);
        } catch (RuntimeException e) {
            System.out.println("Failed to get firebase");
            e.printStackTrace();
        }
        // Callers get null if the reference could not be built.
        return firebase;
    }

    /**
     * Get the user id of the currently logged in user
     * @return User ID of the currently logged in user. This method will return null
     *         if one isn't currently logged in to Firebase.
     */
    public static String getUserId() {
        return mUserId;
    }
}
