/*
 * Holds process-wide Spotify state in static fields and offers the app's Spotify operations.
 * signIn and handleSignInResponse run the authorization-code login and keep the code, while access
 * and refresh tokens are set from outside through the setters. startPlayback creates the single
 * player lazily from the access token. stopPlayback pauses it, and destroyPlayer releases it so
 * the next start builds a new one. getTrackInfo blocks the calling thread on a web request, while
 * search and addSongToMyMusic each start their own thread and report back through listeners on
 * that thread.
 */
package com.lanvavik.pp.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.spotify.sdk.android.Spotify;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.playback.Config;
import com.spotify.sdk.android.playback.PlayConfig;
import com.spotify.sdk.android.playback.Player;
import com.lanvavik.pp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyUtils {
	/**
	 * Callbacks of addSongToMyMusic, invoked on its worker thread.
	 */
	public static interface WorkDoneListener {
		void success();
		void failed();
	}

	/**
	 * Callbacks of search, invoked on its worker thread; the results array may be empty.
	 */
	public static interface SearchListener {
		void onSearchFinished(TrackInfo[] results);
		void onSearchFailed();
	}

	private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
	public static final String SPOTIFY_REDIRECT_URI = "partypooper://auth";

	private static SpotifyNotificationListener sNotificationListener = new SpotifyNotificationListener();
	/**
	 * Single player shared by all callers. It is null until the first startPlayback and again
	 * after destroyPlayer.
	 */
	private static Player sPlayer;
	private static String sAccessToken;
	private static String sCode;
	private static String sRefreshToken;

	public static void signIn(Activity parentActivity, int requestCode) {
		// Requests an authorization code rather than a token. The login result comes back to
		// parentActivity under requestCode, and handleSignInResponse then reads it.
		AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID,
				AuthenticationResponse.Type.CODE,
				SPOTIFY_REDIRECT_URI);
		builder.setScopes(new String[]{"user-read-private", "playlist-read-private", "user-read-email", "streaming"});
		AuthenticationRequest request = builder.build();
		AuthenticationClient.openLoginActivity(parentActivity, requestCode, request);
	}

	public static boolean handleSignInResponse(Context context, int resultCode, Intent returnIntent) {
		boolean codeOk = false;
		AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, returnIntent);
		// Any other response type, such as an error or a cancelled login, returns false and leaves
		// the previously stored code in place.
		if (response.getType() == AuthenticationResponse.Type.CODE) {
			sCode = response.getCode();
			codeOk = true;
		}
		return codeOk;
	}

	public static void logOutUser(Context applicationContext) {
		AuthenticationClient.logout(applicationContext);
	}

	public static void setAccessToken(String accessToken) {
		sAccessToken = accessToken;
	}

	public static String getAccessToken() {
		return sAccessToken;
	}

	public static void setRefreshToken(String refreshToken) {
		sRefreshToken = refreshToken;
	}

	public static String getRefreshToken() {
		return sRefreshToken;
	}

	private static void initPlayer(final Context context, final String songUri, final long songStartTime) {
		// The player is built with the access token held at this moment, so setAccessToken has to
		// run before the first playback.
		Config playerConfig = new Config(context, sAccessToken, CLIENT_ID);
		sPlayer = Spotify.getPlayer(playerConfig, sNotificationListener, new Player.InitializationObserver() {
			@Override
			public void onInitialized(Player player) {
				sPlayer.addConnectionStateCallback(sNotificationListener);
				sPlayer.addPlayerNotificationCallback(sNotificationListener);
				// Replays the request that triggered initialization. The seek offset is computed
				// only then, so time spent initializing is still skipped.
				startPlayback(context, songUri, songStartTime);
			}

			@Override
			public void onError(Throwable throwable) {
				throwable.printStackTrace();
			}
		});
	}

	public static void startPlayback(Context context, String songUri, long songStartTIme) {
		if (sPlayer == null) {
			initPlayer(context, songUri, songStartTIme);
		} else {
			// Seeks to how long ago the track started: a started_at 90,000 ms before now gives
			// position 90000, and a start time in the future clamps to 0.
			PlayConfig pc = PlayConfig.createFor(songUri).withInitialPosition(Math.max((int)(System.currentTimeMillis() - songStartTIme), 0));
			sPlayer.play(pc);
		}
	}

	public static void stopPlayback() {
		if (sPlayer != null) {
			// Pauses without releasing, so the next startPlayback reuses this player.
			sPlayer.pause();
		}
	}

	public static void destroyPlayer() {
		if (sPlayer != null) {
			sPlayer.shutdown();
			// Unregisters with the same listener object the player was created with. Clearing
			// sPlayer makes the next startPlayback initialize a new player.
			Spotify.destroyPlayer(sNotificationListener);
			sPlayer = null;
		}
	}

	/**
	 * Runs the request on the calling thread and returns null on any non-2xx status, I/O error or
	 * JSON error.
	 */
	public static TrackInfo getTrackInfo(Context context, String trackUri) {
		TrackInfo result = null;
		try {
			URL url = new URL(context.getString(R.string.spotify_track_info_url, trackUri));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.connect();
			int statusCode = conn.getResponseCode();
			String statusMsg = conn.getResponseMessage();
			InputStream inStream = conn.getInputStream();
			if (statusCode >= 200 && statusCode < 300) {
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);

				JSONObject root = new JSONObject(responseStrBuilder.toString());
				TrackInfo ti = new TrackInfo();
				JSONObject album = root.getJSONObject("album");
				JSONArray images = album.getJSONArray("images");
				int nbrOfImages = images.length();
				// Image order decides the sizes. With three images, large, medium and small are
				// entries 0, 1 and 2; with one image all three get the same URL; with none they
				// stay null.
				if (nbrOfImages > 0) {
					ti.setAlbumArtUriLarge(images.getJSONObject(0).getString("url")); //Largest image is always first
					ti.setAlbumArtUriSmall(images.getJSONObject(nbrOfImages - 1).getString("url")); //Smallest image is always last
					if (nbrOfImages > 1) {
						ti.setAlbumArtUriMedium(images.getJSONObject(1).getString("url"));
					} else {
						ti.setAlbumArtUriMedium(ti.getAlbumArtUriSmall());
					}
				}
				JSONArray artists = root.getJSONArray("artists");
				// Only the first listed artist is kept; an empty artists array raises
				// JSONException and yields null.
				String artist = artists.getJSONObject(0).getString("name");
				ti.setArtist(artist);
				String songName = root.getString("name");
				ti.setSongTitle(songName);
				result = ti;
				inStream.close();
				conn.disconnect();
			} else {
				// This goes into the IOException handler below, so the caller sees null rather
				// than an exception.
				throw new IOException("Bad response from server: " + statusCode + ", " + statusMsg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getCode() {
		return sCode;
	}

	public static void search(final String query, final SearchListener listener, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(context.getString(R.string.spotify_search_url, URLEncoder.encode(query, "UTF-8")));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.setRequestMethod("GET");
					conn.connect();
					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						StringBuffer data = new StringBuffer();
						BufferedReader stream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String dataPart;
						while ((dataPart = stream.readLine()) != null) {
							data.append(dataPart);
						}
						stream.close();
						JSONObject root = new JSONObject(data.toString());
						JSONArray items = root.getJSONObject("tracks").getJSONArray("items");
						// One TrackInfo per returned item, in the server's order. No items gives
						// an empty array, which still counts as success.
						TrackInfo[] result = new TrackInfo[items.length()];
						for (int n = 0; n < result.length; n ++) {
							JSONObject track = items.getJSONObject(n);
							TrackInfo ti = new TrackInfo();
							result[n] = ti;
							ti.setArtist(track.getJSONArray("artists").getJSONObject(0).getString("name"));
							ti.setSongTitle(track.getString("name"));
							JSONObject album = track.getJSONObject("album");
							JSONArray images = album.getJSONArray("images");
							int nbrOfImages = images.length();
							if (nbrOfImages > 0) {
								ti.setAlbumArtUriLarge(images.getJSONObject(0).getString("url")); //Largest image is always first
								ti.setAlbumArtUriSmall(images.getJSONObject(nbrOfImages - 1).getString("url")); //Smallest image is always last
								if (nbrOfImages > 1) {
									ti.setAlbumArtUriMedium(images.getJSONObject(1).getString("url"));
								} else {
									ti.setAlbumArtUriMedium(ti.getAlbumArtUriSmall());
								}
							}

							// Duration is stored in milliseconds, as getDurationString expects.
							ti.setDuration(track.getLong("duration_ms"));
							ti.setTrackUri(track.getString("uri"));
						}
						listener.onSearchFinished(result);
						return;
					} else {
						// Any status other than 200 fails without reading the body.
						listener.onSearchFailed();
					}
				} catch (IOException e) {
					e.printStackTrace();
					listener.onSearchFailed();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onSearchFailed();
				}
			}
		}).start();
	}

	public static void addSongToMyMusic(final Context context, final String uri, final WorkDoneListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(context.getString(R.string.spotify_add_to_my_music_url, uri));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("PUT");
					// The token is read when the thread runs, not when addSongToMyMusic was
					// called.
					conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
					conn.setDoInput(true);
					conn.setDoOutput(false);
					conn.connect();
					int status = conn.getResponseCode();
					conn.disconnect();
					// Only exactly 200 counts as success; other 2xx statuses report failed().
					if (status == HttpURLConnection.HTTP_OK) {
						listener.success();
					} else {
						listener.failed();
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.failed();
					}
				}
			}
		}).start();
	}

}
