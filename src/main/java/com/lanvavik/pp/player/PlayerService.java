/*
 * Keeps a background service tied to one channel's current track in Firebase and makes the shared
 * Spotify player follow it. The first start command stores the channel and registers a
 * CurrentSongListener on current_track/<channel>. Each change event then starts, restarts or
 * pauses playback through SpotifyUtils, and it respects a stored playback switch. Later start
 * commands trigger a one-shot re-read, so a changed switch takes effect at once. onDestroy removes
 * the listener, destroys the player and hides the notification.
 */
package com.lanvavik.pp.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.notification.NotificationHandler;
import com.lanvavik.pp.spotify.SpotifyUtils;

public class PlayerService extends Service {
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	private static final String STORAGE = "com.lanvavik.pp.PartyActivity";
	private static final String STORAGE_KEY_PLAYBACK = "playback_enabled";

	private String mChannelId;
	private Context mContext;
	private String mCurrentTrackUri;
	private ValueEventListener mCurrentTrackListener;
	private Firebase mCurrentTrackFirebase;
	/**
	 * Start time of the track last handed to the player. A value of 0 means none, so the next
	 * enabled event always restarts playback.
	 */
	private long mCurrentTrackStartTime;


	public PlayerService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		Firebase.setAndroidContext(mContext);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a channel the service has nothing to follow. Android also takes this path when
		// it restarts the sticky service with a null intent.
		if (mChannelId == null) {
			if (intent != null && intent.hasExtra(EXTRA_CHANNEL_ID)) {
				mChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
				setupSubscriptions();
			} else {
				//No channel ID, stop here.
				stopSelf();
				return START_NOT_STICKY;
			}
		} else if (mCurrentTrackFirebase != null){
			//Update the track selection
			mCurrentTrackFirebase.addListenerForSingleValueEvent(new CurrentSongListener());
		} else {
			setupSubscriptions();
		}
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The listener is removed first because a change event arriving after destroyPlayer would
		// call startPlayback and build a new player.
		teardownSubscriptions();
		SpotifyUtils.destroyPlayer();
		NotificationHandler.hideNotification(mContext);
		super.onDestroy();
	}

	private class CurrentSongListener extends PPValueEventListener {

		@Override
		public void onDataChange(DataSnapshot track) {
			if (track.getValue() == null) {
				SpotifyUtils.stopPlayback();
				mCurrentTrackUri = null;
				if (NotificationHandler.showingNotification()) {
					NotificationHandler.showNotificaiton(getApplicationContext(), mChannelId);
				}
			} else {
				if (playbackEnabled()) {
					long trackStartTIme = (long)track.child("started_at").getValue();
					mCurrentTrackUri = (String)track.child("uri").getValue();
					// Only a new started_at restarts playback, so further change events for the
					// same track don't seek it again.
					if (mCurrentTrackStartTime != trackStartTIme) {
						mCurrentTrackStartTime = trackStartTIme;
						SpotifyUtils.startPlayback(getApplicationContext(), mCurrentTrackUri, mCurrentTrackStartTime);
					}
				} else {
					SpotifyUtils.stopPlayback();
					// Resetting this means that turning playback back on restarts the current
					// track at its live offset.
					mCurrentTrackStartTime = 0;
				}
			}
		}
	}

	private void setupSubscriptions() {
		mCurrentTrackFirebase = FirebaseUtils.getFirebase("current_track/" + mChannelId);
		mCurrentTrackFirebase.addValueEventListener(mCurrentTrackListener = new CurrentSongListener());
	}

	private void teardownSubscriptions() {
		if (mCurrentTrackListener != null) {
			mCurrentTrackFirebase.removeEventListener(mCurrentTrackListener);
			mCurrentTrackListener = null;
		}
	}

	private boolean playbackEnabled() {
		SharedPreferences prefs = getSharedPreferences(STORAGE, MODE_PRIVATE);
		// Defaults to true when the switch has never been saved.
		return prefs.getBoolean(STORAGE_KEY_PLAYBACK, true);
	}
}
