/*
 * Opens the add-music page of a party and drives its list with adapter clicks, real touches and
 * key events. The list shows either playlists or tracks, and the titlebar tells which. Pages load
 * from the network, so each test waits on the adapter's contents. One test walks playlists, a
 * playlist's tracks, back handling and typed search. The other checks that only the newest search
 * shows, that clearing returns to playlists, and that a tapped track is written to the channel's
 * queue.
 */
package com.lanvavik.pp.party;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;
import com.lanvavik.pp.spotify.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddMusicFragmentTest {

	private String mUid;
	private String mChannelId;
	private PartyActivity mParty;
	private ListView mList;

	@Before
	public void openAddMusic() throws Exception {
		// Each test signs in as alice and uses a fresh channel id, so its queue on the shared
		// database starts empty.
		mUid = TestUtils.login("alice-code");
		mChannelId = TestUtils.freshKey();
		mParty = PartyActivityTest.open(mChannelId, "Den").get();
		((ViewPager) mParty.findViewById(R.id.party_viewpager_pager)).setCurrentItem(2, false);
		// The pager was just moved to item 2, the page under test; false switches it without
		// animation, so no scroll is pending.
		mList = (ListView) mParty.findViewById(R.id.add_music_listview_list);
	}

	/**
	 * The adapter holds either TrackInfo rows or Playlist rows, so each item is named by its own
	 * field.
	 */
	private List<String> shown() {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = mList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof TrackInfo ? ((TrackInfo) item).getSongTitle() : ((AddMusicPresenter.Playlist) item).name);
		}
		return names;
	}

	private String title() {
		return ((TextView) mParty.findViewById(R.id.add_music_textview_titlebar)).getText().toString();
	}

	@Test
	public void listsEveryPlaylistPageAndAPlaylistsEveryTrackPageAndBackReturns() throws Exception {
		// Seven playlists means every page of the user's playlists was loaded and joined.
		List<String> playlists = waitFor(() -> shown().size() == 7 ? shown() : null);
		assertEquals("My Music", playlists.get(0));
		assertEquals("Road Trip", playlists.get(1));
		assertEquals("Covers", playlists.get(6));
		// My Music, the first entry, carries -1 as its song count.
		assertEquals(-1, ((AddMusicPresenter.Playlist) mList.getAdapter().getItem(0)).nbrOfSongs);

		View search = mParty.findViewById(R.id.add_music_edittext_search);
		// A real touch gives the search field focus, which performClick would not, so the test can
		// check that focus blocks neither list taps nor back.
		tap(search);
		assertTrue(search.isFocused());
		mList.performItemClick(null, 1, 1);
		assertEquals("Road Trip", title());
		// Road Trip has twelve tracks over its pages, Morning Sun first and No Cover last.
		List<String> tracks = waitFor(() -> shown().size() == 12 ? shown() : null);
		assertEquals("Morning Sun", tracks.get(0));
		assertEquals("No Cover", tracks.get(11));

		// Back from a playlist returns to the playlists with the same entries instead of leaving
		// the party.
		pressBack();
		assertFalse(mParty.isFinishing());
		assertEquals(mParty.getString(R.string.your_playlists), title());
		assertEquals(playlists, shown());

		mList.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shown().contains("Night Drive") ? shown() : null).contains("Morning Sun"));
		pressBack();
		assertEquals(playlists, shown());

		// Road Trip is opened and left at once, then item 2 is opened; after Low Tide shows, the
		// sleep and idle let any late Road Trip page arrive, and the list must still hold only
		// item 2's two tracks.
		mList.performItemClick(null, 1, 1);
		pressBack();
		mList.performItemClick(null, 2, 2);
		waitFor(() -> shown().contains("Low Tide"));
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(Arrays.asList("Slow River", "Low Tide"), shown());
		pressBack();

		tap(search);
		// Keys sent to the activity go to the focused search field and spell lark.
		for (int key : new int[] {KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_K}) {
			press(key);
		}
		waitFor(() -> shown().contains("Paper Boats"));
		assertTrue(search.isFocused());
		// Back from search results goes to the playlists, and only a second back finishes the
		// party.
		pressBack();
		assertFalse(mParty.isFinishing());
		assertEquals(mParty.getString(R.string.your_playlists), title());
		assertEquals(playlists, shown());
		pressBack();
		assertTrue(mParty.isFinishing());
	}

	private void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// The touch lands one pixel inside the view's top-left corner in window coordinates, with
		// down and up at the same time.
		mParty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		mParty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
	}

	private void press(int key) {
		mParty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		mParty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	private void pressBack() {
		press(KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void searchShowsTheNewestResultsClearingReturnsAndATappedTrackIsQueued() throws Exception {
		waitFor(() -> shown().size() == 7);
		EditText search = (EditText) mParty.findViewById(R.id.add_music_edittext_search);
		// Two quick searches: only results for the newer text may show, even if the neon answer
		// comes later, and the 300 ms sleep below gives it time to arrive.
		search.setText("neon");
		search.setText("larks");
		List<String> results = waitFor(() -> shown().contains("Paper Boats") ? shown() : null);
		assertEquals(2, results.size());
		assertEquals(mParty.getString(R.string.search_result), title());
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(results, shown());

		// The row view is fetched so the click can pass it and its added switcher can be checked.
		View row = waitFor(() -> mList.getChildAt(0));
		mList.performItemClick(row, 0, 0);
		// Child 1 of the switcher shows the track as added.
		assertEquals(1, ((ViewSwitcher) row.findViewById(R.id.tracks_list_item_viewswitcher_added)).getDisplayedChild());
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> queued = (Map<String, Map<String, Object>>) TestUtils.read("queued_tracks/" + mChannelId);
		Map<String, Object> track = queued.values().iterator().next();
		assertEquals("spotify:track:t01", track.get("uri"));
		assertEquals(mUid, track.get("created_by"));
		// The duration comes back from the database as a Long, 185000.
		assertEquals(185000L, track.get("duration"));

		// Clearing the search must return to the seven playlists at once, with no wait.
		search.setText("");
		assertEquals(mParty.getString(R.string.your_playlists), title());
		assertEquals(7, shown().size());
	}
}
