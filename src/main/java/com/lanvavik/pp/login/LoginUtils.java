package com.lanvavik.pp.login;

import android.content.Context;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.spotify.SpotifyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in steps against the app's backend: the Spotify code swapped for tokens, the access token
 * kept fresh, the Firebase custom token, and joining a channel from an invite.
 */
public class LoginUtils {

    private static Timer sRefreshTimer;

    /**
     * Blocking network call, so it must not run on the main thread.
     *
     * @return {access token, refresh token, expires-in seconds}, or null on any failure
     */
    public static String[] swapCodeForToken(Context context, String code) {
        try {
            JSONObject json = post(context.getString(R.string.login_swap_url), "code=" + URLEncoder.encode(code, "UTF-8"));
            String[] tokens = new String[]{json.getString("access_token"), json.getString("refresh_token"),
                    json.getString("expires_in")};
            SpotifyUtils.setAccessToken(tokens[0]);
            SpotifyUtils.setRefreshToken(tokens[1]);
            return tokens;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes the access token a minute before it expires (halfway, when it lasts two minutes at
     * most), and again after each refresh. Replaces any refresh already scheduled.
     */
    public static synchronized void setupRefresh(final Context context, int expiresIn) {
        cancelRefreshTimer();
        sRefreshTimer = new Timer(true);
        sRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject json = post(context.getString(R.string.login_refresh_url), "refresh_token="
                            + URLEncoder.encode(SpotifyUtils.getRefreshToken(), "UTF-8"));
                    SpotifyUtils.setAccessToken(json.getString("access_token"));
                    setupRefresh(context, json.getInt("expires_in"));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, (expiresIn > 120 ? expiresIn - 60 : expiresIn / 2) * 1000L);
    }

    public static synchronized void cancelRefreshTimer() {
        if (sRefreshTimer != null) {
            sRefreshTimer.cancel();
            sRefreshTimer = null;
        }
    }

    /**
     * Blocking network call, so it must not run on the main thread.
     *
     * @return the Firebase custom token for the Spotify user of these tokens, or null on any failure
     */
    public static String getFirebaseJwtForTokens(Context context, String accessToken, String refreshToken,
                                                 String expiresIn) {
        try {
            return post(context.getString(R.string.login_firebase_token_url),
                    "access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                            + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                            + "&expires_in=" + URLEncoder.encode(expiresIn, "UTF-8")).getString("token");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes the signed-in user follow the channel of invites/{inviteId}, with the time in ms as
     * the value. A missing invite is reported to the listener as an error.
     */
    public static void addUserToChannel(String inviteId, final Firebase.CompletionListener listener) {
        FirebaseUtils.getFirebase("invites/" + inviteId).addListenerForSingleValueEvent(new PPValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String channelId = (String) dataSnapshot.child("channel").getValue();
                if (channelId == null) {
                    listener.onComplete(new FirebaseError(FirebaseError.UNKNOWN_ERROR, "No such invite"), null);
                } else {
                    FirebaseUtils.getFirebase("users/" + FirebaseUtils.getUserId() + "/channels/" + channelId)
                            .setValue(System.currentTimeMillis(), listener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                listener.onComplete(firebaseError, null);
            }
        });
    }

    /**
     * Posts a form and returns the JSON answer; any status but 200 is an IOException.
     */
    private static JSONObject post(String url, String form) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("Bad response from server: " + status);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            data.append(line);
        }
        in.close();
        conn.disconnect();
        return new JSONObject(data.toString());
    }
}
