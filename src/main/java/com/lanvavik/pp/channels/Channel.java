/*
 * Keeps one channel's name and album-art URL current by listening to two Firebase locations: the
 * channel's current track uri and its channel record. startListeningForUpdates attaches both
 * listeners, and the track listener turns the Spotify track into a medium album-art URL in an
 * AsyncTask. Each listener calls the single ChannelListener only when the stored name or image URL
 * changes. stopListeningForUpdates removes both listeners.
 */
package com.lanvavik.pp.channels;

import android.os.AsyncTask;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.lanvavik.pp.PPApplication;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.spotify.TrackInfo;

public class Channel {

	private String mId;
	private ChannelListener mListener;
	private final Firebase mCurrentTrackFirebase;
	private ValueEventListener mCurrentTrackListener;
	private final Firebase mChannelInfoFirebase;
	private PPValueEventListener mChannelInfoListener;
	private String mName;
	private String mImageUrl;

	/**
	 * isPrivate chooses "channels/<id>" or "public_channels/<id>" for the channel info; the track
	 * path is the same either way.
	 */
	public Channel(String id, boolean isPrivate) {
		mId = id;
		mCurrentTrackFirebase = FirebaseUtils.getFirebase("current_track/" + mId + "/uri");
		if (isPrivate) {
			mChannelInfoFirebase = FirebaseUtils.getFirebase("channels/" + mId);
		} else {
			mChannelInfoFirebase = FirebaseUtils.getFirebase("public_channels/" + mId);
		}
	}

	/**
	 * Only one listener is kept, and a later call replaces the earlier one.
	 */
	public void listenToChanges(ChannelListener listener) {
		mListener = listener;
	}

	public void startListeningForUpdates() {

		mCurrentTrackListener = new PPValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				final String spotifyUrl = (String) dataSnapshot.getValue();

				if (spotifyUrl == null) {
					if (mImageUrl != null) {
						mImageUrl = null;
						notifyListener();
					}
				} else {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String albumUri = null;
							// Passes the bare track id, so "spotify:track:abc" becomes "abc".
							TrackInfo trackInfo = SpotifyUtils.getTrackInfo(PPApplication.getAppContext(), spotifyUrl
									.replace("spotify:track:", ""));
							if (trackInfo != null) {
								albumUri = trackInfo.getAlbumArtUriMedium();
							}
							return albumUri;
						}

						@Override
						protected void onPostExecute(String result) {
							// Runs on the UI thread and compares the result with the stored URL,
							// so an unchanged art URL triggers no update. A null result clears an
							// image that was set before.
							if (result == null) {
								if (mImageUrl != null) {
									mImageUrl = null;
									notifyListener();
								}
							} else {
								if (!result.equals(mImageUrl)) {
									mImageUrl = result;
									notifyListener();
								}
							}
						}
					}.execute();
				}
			}
		};
		mCurrentTrackFirebase.addValueEventListener(mCurrentTrackListener);
		mChannelInfoListener = new PPValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				String newName = (String) dataSnapshot.child("name").getValue();
				if (newName == null) {
					if (mName != null) {
						mName = null;
						notifyListener();
					}
				} else {
					if (!newName.equals(mName)) {
						mName = newName;
						notifyListener();
					}
				}
			}
		};
		mChannelInfoFirebase.addValueEventListener(mChannelInfoListener);
	}

	private void notifyListener() {
		if (mListener != null) {
			mListener.onChannelUpdate();
		}
	}

	/**
	 * The listener fields stay set after removal; calling startListeningForUpdates again creates
	 * new listeners.
	 */
	public void stopListeningForUpdates() {
		if (mCurrentTrackListener != null) {
			mCurrentTrackFirebase.removeEventListener(mCurrentTrackListener);
		}
		if (mChannelInfoListener != null) {
			mChannelInfoFirebase.removeEventListener(mChannelInfoListener);
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}


	public String getImageUrl() {
		return mImageUrl;
	}
}
