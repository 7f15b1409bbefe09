/*
 * Tests track lookup and duration text in the Spotify helpers: album art chosen from three, one or
 * no images, a failed lookup giving null, and the duration formatted as minutes and two-digit
 * seconds.
 */
package com.lanvavik.pp.spotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotifyUtilsTest {

	@Test
	public void albumArtIsChosenFromThreeOneOrNoImagesAndAFailedLookupGivesNull() {
		Context context = RuntimeEnvironment.getApplication();
		// With three images the sizes map to large 640, medium 300 and small 64.
		TrackInfo three = SpotifyUtils.getTrackInfo(context, "t01");
		assertEquals("Morning Sun", three.getSongTitle());
		assertEquals("The Larks", three.getArtist());
		assertTrue(three.getAlbumArtUriLarge().endsWith("/t01-640.png"));
		assertTrue(three.getAlbumArtUriMedium().endsWith("/t01-300.png"));
		assertTrue(three.getAlbumArtUriSmall().endsWith("/t01-64.png"));

		// A single image is used for all three sizes.
		TrackInfo one = SpotifyUtils.getTrackInfo(context, "t11");
		assertTrue(one.getAlbumArtUriLarge().endsWith("/t11-640.png"));
		assertEquals(one.getAlbumArtUriLarge(), one.getAlbumArtUriMedium());
		assertEquals(one.getAlbumArtUriLarge(), one.getAlbumArtUriSmall());

		// With no images the title is still filled in and all three art URIs are null.
		TrackInfo none = SpotifyUtils.getTrackInfo(context, "t12");
		assertEquals("No Cover", none.getSongTitle());
		assertNull(none.getAlbumArtUriLarge());
		assertNull(none.getAlbumArtUriMedium());
		assertNull(none.getAlbumArtUriSmall());

		// A track that cannot be found gives null rather than an empty TrackInfo.
		assertNull(SpotifyUtils.getTrackInfo(context, "nosuch"));
	}

	@Test
	public void theDurationTextIsMinutesAndTwoDigitSeconds() {
		TrackInfo track = new TrackInfo();
		// 185000 ms is 185 s, giving "3:05". Minutes do not roll over into hours, so 3725 s gives
		// "62:05". 59999 ms truncates to 59 s, giving "0:59".
		track.setDuration(185000);
		assertEquals("3:05", track.getDurationString());
		track.setDuration(3725000);
		assertEquals("62:05", track.getDurationString());
		track.setDuration(59999);
		assertEquals("0:59", track.getDurationString());
	}
}
