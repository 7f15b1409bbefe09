/*
 * Mutable holder for one track's metadata as filled in by the SpotifyUtils parsing code. It also
 * has an added flag and a voting end value, which that parsing leaves at their defaults. No setter
 * validates its input.
 */
package com.lanvavik.pp.spotify;

public class TrackInfo {
	private String mSongTitle;
	private String mArtist;
	private String mAlbumArtUriLarge;
	/**
	 * Set to the small URL when the album has only one image.
	 */
	private String mAlbumArtUriMedium;
	private String mAlbumArtUriSmall;
	/**
	 * Length in milliseconds.
	 */
	private long mDuration;
	private String mTrackUri;
	private boolean mAdded;
	private long mVotingEnd;

	public String getSongTitle() {
		return mSongTitle;
	}

	public void setSongTitle(String songTitle) {
		mSongTitle = songTitle;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public void setAlbumArtUriLarge(String uri) {
		mAlbumArtUriLarge = uri;
	}

	public void setAlbumArtUriMedium(String uri) {
		mAlbumArtUriMedium = uri;
	}

	public void setAlbumArtUriSmall(String uri) {
		mAlbumArtUriSmall = uri;
	}

	public String getAlbumArtUriLarge() {
		return mAlbumArtUriLarge;
	}

	public String getAlbumArtUriMedium() {
		return mAlbumArtUriMedium;
	}

	public String getAlbumArtUriSmall() {
		return mAlbumArtUriSmall;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public long getVotingEnd() {
		return mVotingEnd;
	}

	public void setVotingEnd(Long votingEnd) {
		mVotingEnd = votingEnd;
	}

	public String getDurationString() {
		// Minutes are neither padded nor capped, and seconds are zero-padded: 185000 ms gives 185
		// s and "3:05", and 3725000 ms gives "62:05".
		int durationS = (int)mDuration / 1000;
		int m = durationS / 60;
		int s = durationS % 60;
		String sStr = s < 10 ? "0" + s : s + "";
		return m + ":" + sStr;
	}

	public void setTrackUri(String uri) {
		mTrackUri = uri;
	}

	public String getTrackUri() {
		return mTrackUri;
	}

	public void setAdded(boolean added) {
		mAdded = added;
	}

	public boolean isAdded() {
		return mAdded;
	}
}
