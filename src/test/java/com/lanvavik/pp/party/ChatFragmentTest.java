/*
 * Tests the party's chat list against data seeded in the backend. Messages and played tracks for
 * one channel are written, the party is opened, and the adapter's rows are read back as "message:
 * …" or "track: …" strings and compared in time order. The helpers build the seeded items and read
 * row text by view id, and they depend on mList being set first. The test then closes voting,
 * clears the current track and sends a message through the input, checking after each step that
 * the list follows.
 */
package com.lanvavik.pp.party;

import static com.lanvavik.pp.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.pp.R;
import com.lanvavik.pp.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

	/**
	 * Set once the activity is open. row, rows and shownRow all read it, so they must not be
	 * called before that.
	 */
	private ListView mList;

	/**
	 * Builds one backend child holding the payload under key, its creator, and a time under
	 * timeKey. Messages use "created_at" and tracks use "started_at", which is how the chat orders
	 * them.
	 */
	private static Map<String, Object> item(String key, Object value, String createdBy, String timeKey, long time) {
		Map<String, Object> item = new HashMap<>();
		item.put(key, value);
		item.put("created_by", createdBy);
		item.put(timeKey, time);
		return item;
	}

	/**
	 * One entry per flag, keyed voter0, voter1 and so on. For example, votes(true, false, false)
	 * is one pump and two poops.
	 */
	private static Map<String, Object> votes(boolean... pumps) {
		Map<String, Object> votes = new HashMap<>();
		for (int i = 0; i < pumps.length; i++) {
			votes.put("voter" + i, pumps[i]);
		}
		return votes;
	}

	/**
	 * Asks the adapter for a freshly built view with no recycled one, so it works for any
	 * position. shownRow, by contrast, only sees rows that are laid out.
	 */
	private View row(int position) {
		return mList.getAdapter().getView(position, null, mList);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Each row as "message: body" or "track: vote result".
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		Adapter adapter = mList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// View type 0 is a message row and 1 is a track row. Any other type is skipped, so the
			// result holds only these two kinds.
			if (adapter.getItemViewType(i) == 0) {
				rows.add("message: " + text(row(i), R.id.chat_list_item_message_text_message));
			} else if (adapter.getItemViewType(i) == 1) {
				rows.add("track: " + text(row(i), R.id.chat_list_item_track_text_vote_result));
			}
		}
		return rows;
	}

	/**
	 * The list's row whose view with the id shows the text, or null.
	 */
	private View shownRow(int id, String text) {
		// Scans only the list's attached children, so a row that is not laid out gives null.
		for (int i = 0; i < mList.getChildCount(); i++) {
			TextView view = (TextView) mList.getChildAt(i).findViewById(id);
			if (view != null && text.equals(view.getText().toString())) {
				return mList.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Whether the list's row for the message shows its sender's 16 px picture, not the placeholder.
	 */
	private boolean showsPicture(String body) {
		View row = shownRow(R.id.chat_list_item_message_text_message, body);
		Drawable picture = row == null ? null : ((ImageView) row.findViewById(R.id.chat_list_item_message_imageview_image)).getDrawable();
		// A missing row, a non-bitmap drawable or a bitmap of another width all give false. Only a
		// 16 px bitmap counts as the sender's picture.
		return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == 16;
	}

	@Test
	public void showsTheHalfWeekInTimeOrderWithVoteResultsAndSendsMessages() throws Exception {
		String uid = TestUtils.login("carol-code");
		String channelId = TestUtils.freshKey();
		long now = System.currentTimeMillis();
		TestUtils.write("messages/" + channelId + "/m1", item("body", "Hello", "bob", "created_at", now - 3000));
		TestUtils.write("messages/" + channelId + "/m2", item("body", "Hi", "alice", "created_at", now - 1000));
		// This message is four days old and is absent from the expected rows, so the chat leaves
		// it out as too old.
		TestUtils.write("messages/" + channelId + "/m3", item("body", "Too old", "bob", "created_at", now - 4L * 24 * 3600 * 1000));
		// One pump against one poop. The expected rows show this track with the pump text, so a
		// tie counts as pumped.
		Map<String, Object> tie = item("uri", "spotify:track:t03", "bob", "started_at", now - 2000);
		tie.put("votes", votes(true, false));
		TestUtils.write("played_tracks/" + channelId + "/p1", tie);
		// One pump against two poops, so this track is expected to show the poop text.
		Map<String, Object> pooped = item("uri", "spotify:track:t05", "carol", "started_at", now - 4000);
		pooped.put("votes", votes(true, false, false));
		TestUtils.write("played_tracks/" + channelId + "/p2", pooped);
		TestUtils.write("voting/" + channelId, true);
		// Current track, started now, with one pump and two poops. While voting is open its row
		// shows an empty vote result, which is the trailing "track: " entry.
		PartyActivityTest.playTrack(channelId, "t01", votes(false, false, true));

		PartyActivity party = PartyActivityTest.open(channelId, "Loft").get();
		mList = (ListView) party.findViewById(R.id.chat_list_messages);
		// Time order of the seeded items: p2 at -4000 ms, m1 at -3000, p1 at -2000, m2 at -1000,
		// then the current track at now.
		List<String> expected = Arrays.asList("track: " + party.getString(R.string.chat_message_poop, "carol"),
				"message: Hello", "track: " + party.getString(R.string.chat_message_pump, "bob"), "message: Hi", "track: ");
		waitFor(() -> expected.equals(rows()));
		assertEquals("Paper Boats by The Larks", waitFor(() -> {
			// Row 2 is the tied track. Its description fills in after the row first appears, so
			// the lambda yields null while it is still empty.
			String description = text(row(2), R.id.chat_list_item_track_text_track_description);
			return description.isEmpty() ? null : description;
		}));
		assertEquals("bob", text(row(1), R.id.chat_list_item_message_text_name));
		assertFalse(text(row(1), R.id.chat_list_item_text_time).isEmpty());

		waitFor(() -> showsPicture("Hi"));

		// Closing voting makes the current track's row show its result. Two poops beat one pump,
		// so the poop text with the creator is expected.
		TestUtils.write("voting/" + channelId, false);
		waitFor(() -> rows().get(4).equals("track: " + party.getString(R.string.chat_message_poop, "bob")));
		waitFor(() -> true);
		// The sender's picture must still be shown after the list refreshes for the vote change.
		assertTrue(showsPicture("Hi"));

		waitFor(() -> shownRow(R.id.chat_list_item_track_text_track_description, "Morning Sun by The Larks") != null);
		// Clearing current_track drops that track's row, so the list goes from five rows to four.
		TestUtils.write("current_track/" + channelId, null);
		waitFor(() -> rows().size() == 4 && shownRow(R.id.chat_list_item_track_text_track_description, "Morning Sun by The Larks") == null);

		EditText input = (EditText) party.findViewById(R.id.chat_edittext_write_message);
		View send = party.findViewById(R.id.chat_button_send);
		// The send button stays disabled while the input is empty.
		assertFalse(send.isEnabled());
		input.setText("Yo");
		assertTrue(send.isEnabled());
		// Sending clears the input, which disables the button again. The new message is appended
		// as row 4 and its name field shows the user id.
		send.performClick();
		assertEquals("", input.getText().toString());
		assertFalse(send.isEnabled());
		waitFor(() -> rows().size() == 5 && rows().get(4).equals("message: Yo"));
		assertEquals(uid, text(row(4), R.id.chat_list_item_message_text_name));
	}
}
