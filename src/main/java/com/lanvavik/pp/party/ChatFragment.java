/*
 * Shows one channel's chat as a single time-ordered list that mixes chat messages with played
 * tracks, and posts new messages. Listeners attached in setupFirebase turn Firebase children into
 * MessageItem and TrackItem objects and hand them to addToCombined, which inserts each one by
 * timestamp into mCombined on the UI thread. The activity's track-data callback does the same for
 * the current song, replacing its previous entry each time. ChatListAdapter renders mCombined and
 * loads profile pictures and Spotify track details lazily. onAttach must run before onCreateView,
 * because the channel id and every UI post go through mActivity.
 */
package com.lanvavik.pp.party;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.lanvavik.pp.Images.SquareInternetImageView;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.spotify.TrackInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ChatFragment extends Fragment {
	
	/**
	 * 604,800,000 ms, which still fits in an int. setupFirebase uses half of it, 302,400,000 ms,
	 * as the look-back window.
	 */
	private static final long WEEK_IN_MS = 7 * 24 * 60 * 60 * 1000;
	
	private PartyActivity mActivity;
	
	private ChatListAdapter mChatListAdapter;
	private ListView mList;
	private EditText mChatTextInput;
	private View mSendButton;
	private Vector<MessageItem> mMessages;
	private Vector<TrackItem> mTracks;
	/**
	 * Merged, timestamp-sorted contents of the list, and the only collection the adapter reads. It
	 * is changed only inside posted UI-thread runnables and the track-data callback.
	 */
	private Vector<SortableListItem> mCombined;
	private String mChannelId;
	private FirebaseChatListener mFirebaseChatListener;
	private Query mChatFirebaseQuery, mPlayedTracksFirebaseQuery;
	private FirebasePlayedTracksListener mFirebasePlayedTracksListener;
	/**
	 * Held apart from mCurrentSong.addedBy so the creator's name can be revealed only once voting
	 * closes.
	 */
	private String mCurrentSongCreator;
	private TrackItem mCurrentSong;
	private FirebaseVotingOpenListener mVotingOpenListener;
	private Firebase mVotingOpenFirebase;
	
	public ChatFragment() {
		super();
		mChatListAdapter = new ChatListAdapter();
		mMessages = new Vector<MessageItem>();
		mTracks = new Vector<TrackItem>();
		mCombined = new Vector<SortableListItem>();
		mFirebaseChatListener = new FirebaseChatListener();
		mFirebasePlayedTracksListener = new FirebasePlayedTracksListener();
		mVotingOpenListener = new FirebaseVotingOpenListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on mActivity having been set in onAttach, which the fragment lifecycle runs
		// before onCreateView.
		mChannelId = mActivity.getIntent().getStringExtra("channel_id");
		final View root = inflater.inflate(R.layout.chat, null);
		mList = (ListView) root.findViewById(R.id.chat_list_messages);
		mSendButton = root.findViewById(R.id.chat_button_send);
		mChatTextInput = (EditText) root.findViewById(R.id.chat_edittext_write_message);
		
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendChatMessage();
			}
		});
		// Runs once, after the first layout pass, when the bottom bar has a real height. It
		// removes itself first, then pads the end of the list with a blank footer that is as tall
		// as the bar.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				View footer = new View(mActivity.getApplicationContext());
				footer.setMinimumHeight(getView().findViewById(R.id.chat_layout_bottom_bar).getHeight());
				mList.addFooterView(footer);
			}
		});
		
		mList.setAdapter(mChatListAdapter);
		mChatTextInput.addTextChangedListener(new ChatTextListener());
		// A NullPointerException while attaching the listeners closes the whole activity instead
		// of leaving an empty chat.
		try {
			setupFirebase();
		} catch (NullPointerException e) {
			e.printStackTrace();
			mActivity.finish();
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the chat, played-tracks and voting listeners so Firebase callbacks stop
		// touching this fragment's views.
		pauseFirebase();
	}

	private void setupFirebase() {
		// Only load the last half week of messages and tracks
		long timeLimit = System.currentTimeMillis() - WEEK_IN_MS / 2;
		// Only children with created_at at or after the cut-off are delivered. For example, a
		// message from two days ago shows, but one from four days ago does not.
		mChatFirebaseQuery = FirebaseUtils.getFirebase("messages/" + mChannelId).orderByChild("created_at").startAt(timeLimit);
		mChatFirebaseQuery.addChildEventListener(mFirebaseChatListener);
		
		mPlayedTracksFirebaseQuery = FirebaseUtils.getFirebase("played_tracks/" + mChannelId).orderByChild("started_at").startAt(timeLimit);
		mPlayedTracksFirebaseQuery.addChildEventListener(mFirebasePlayedTracksListener);
		
		// Called with the activity's current track snapshot. The old current-song entry is always
		// removed before any new one is added, so at most one such entry sits in the list.
		mActivity.subscribeToTrackDataChanged(new PartyActivity.TrackDataListener() {
			@Override
			public void onTrackDataChanged(DataSnapshot track) {
				if (mCurrentSong != null) {
					mCombined.remove(mCurrentSong);
					mChatListAdapter.notifyDataSetChanged();
				}
				if (track.getValue() == null) {
					mCurrentSong = null;
				} else {
					mCurrentSong = new TrackItem();
					// A null addedBy makes getView leave the vote-result text blank until
					// FirebaseVotingOpenListener fills it in.
					mCurrentSong.addedBy = null;
					mCurrentSongCreator = (String) track.child("created_by").getValue();
					mCurrentSong.spotifyUri = (String) track.child("uri").getValue();
					mCurrentSong.timestamp = (Long) track.child("started_at").getValue();
					// Each true vote adds one and each false vote subtracts one. Two true and
					// three false give -1, so the track is shown as not pumped.
					int pumpPoopCount = 0;
					DataSnapshot votes = track.child("votes");
					Iterator<DataSnapshot> votesIter = votes.getChildren().iterator();
					while (votesIter.hasNext()) {
						if ((Boolean) votesIter.next().getValue()) {
							pumpPoopCount++;
						} else {
							pumpPoopCount--;
						}
					}
					// A tie or no votes at all counts as pumped, because zero passes the >= 0
					// test.
					mCurrentSong.wasPumped = pumpPoopCount >= 0;
					addToCombined(mCurrentSong);
				}
			}
		});
		
		mVotingOpenFirebase = FirebaseUtils.getFirebase("voting/" + mChannelId);
		mVotingOpenFirebase.addValueEventListener(mVotingOpenListener);
	}
	
	/**
	 * Each reference is nulled after removal, so a second call does nothing.
	 */
	private void pauseFirebase() {
		if (mChatFirebaseQuery != null) {
			mChatFirebaseQuery.removeEventListener(mFirebaseChatListener);
			mChatFirebaseQuery = null;
		}
		if (mPlayedTracksFirebaseQuery != null) {
			mPlayedTracksFirebaseQuery.removeEventListener(mFirebasePlayedTracksListener);
			mPlayedTracksFirebaseQuery = null;
		}
		if (mVotingOpenFirebase != null) {
			mVotingOpenFirebase.removeEventListener(mVotingOpenListener);
			mVotingOpenFirebase = null;
		}
	}
	
	/**
	 * Finds the slot by scanning backwards for the last item with a strictly smaller timestamp.
	 * For timestamps [10, 20, 30], a new 25 stops at 20 and goes to index 2, and a new 20 stops at
	 * 10 and goes to index 1, ahead of the existing 20. If nothing is smaller, it goes to index 0.
	 */
	private synchronized void addToCombined(final SortableListItem item) {
		int count = mCombined.size();
		int index = 0;
		for (int i = count - 1; i >= 0; i--) {
			if (item.timestamp > mCombined.get(i).timestamp) {
				index = i + 1;
				break;
			}
		}
		final int finalIndex = index;
		// The insert, the adapter refresh and the scroll to the newest row all happen on the UI
		// thread, because the adapter reads mCombined there.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCombined.insertElementAt(item, finalIndex);
				mChatListAdapter.notifyDataSetChanged();
				mList.setSelection(mCombined.size() - 1);
			}
		});
	}
	
	/**
	 * Only additions matter. Edited, removed or moved messages and cancelled queries leave the
	 * list unchanged.
	 */
	private class FirebaseChatListener implements ChildEventListener {
		@Override
		public void onChildAdded(DataSnapshot message, String s) {
			MessageItem m = new MessageItem();
			m.contents = (String) message.child("body").getValue();
			m.from = (String) message.child("created_by").getValue();
			m.timestamp = (Long) message.child("created_at").getValue();
			addToCombined(m);
		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String s) {
		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {
		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String s) {
		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {
		}
		
	}
	
	/**
	 * Builds a TrackItem from each played track, using the same vote tally as the current-song
	 * path. Unlike the current song, its creator is shown at once.
	 */
	private class FirebasePlayedTracksListener implements ChildEventListener {
		@Override
		public void onChildAdded(DataSnapshot track, String s) {
			TrackItem t = new TrackItem();
			t.addedBy = (String) track.child("created_by").getValue();
			t.spotifyUri = (String) track.child("uri").getValue();
			t.timestamp = (Long) track.child("started_at").getValue();
			int pumpPoopCount = 0;
			DataSnapshot votes = track.child("votes");
			Iterator<DataSnapshot> votesIter = votes.getChildren().iterator();
			while (votesIter.hasNext()) {
				if ((Boolean) votesIter.next().getValue()) {
					pumpPoopCount++;
				} else {
					pumpPoopCount--;
				}
			}
			t.wasPumped = pumpPoopCount >= 0;
			addToCombined(t);
		}

		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String s) {
		}

		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {
		}

		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String s) {
		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {
		}
		
	}
	
	/**
	 * Watches the channel's voting flag. When it turns false, the current song's creator is copied
	 * into addedBy and the row is redrawn to show who added it.
	 */
	private class FirebaseVotingOpenListener extends PPValueEventListener {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			try {
				// A missing value unboxes to a NullPointerException, which the catch below
				// ignores.
				boolean open = (Boolean) dataSnapshot.getValue();
				if ( ! open && mCurrentSong != null) {
					mCurrentSong.addedBy = mCurrentSongCreator;
					mChatListAdapter.notifyDataSetChanged();
				}
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Returns two row layouts, chosen by each item's viewType. getViewTypeCount returns 2 to match
	 * the two constants, so recycled views always come from the right layout.
	 */
	private class ChatListAdapter extends BaseAdapter {
		
		public static final int VIEW_TYPE_MESSAGE = 0;
		public static final int VIEW_TYPE_TRACK = 1;
		
		@Override
		public int getCount() {
			return mCombined.size();
		}

		@Override
		public SortableListItem getItem(int position) {
			return mCombined.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they shift whenever addToCombined inserts ahead of an
			// existing row.
			return position;
		}

		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			SortableListItem item = getItem(position);
			if (item.viewType == VIEW_TYPE_MESSAGE) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_message, null);
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_message_imageview_image)).setPlaceholderImage(R.drawable.avatar);
				}
				final MessageItem m = (MessageItem) item;
				((TextView) convertView.findViewById(R.id.chat_list_item_message_text_message)).setText(m.contents);
				((TextView) convertView.findViewById(R.id.chat_list_item_message_text_name)).setText(m.from);
				// Tagging the row with its item lets the asynchronous callbacks check whether the
				// recycled view still shows that same item before writing into it.
				convertView.setTag(m);
				// Before the profile lookup returns, the image is cleared so a recycled row does
				// not show the previous sender's picture.
				if (m.populated) {
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_message_imageview_image)).setImageUrl(m.imageUrl);
				} else {
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_message_imageview_image)).setImageUrl(null);
					final View v = convertView;
					m.getUserImageUrl(new OnPopulatedListener() {
						@Override
						public void onPopulated() {
							if (m == v.getTag()) {
								((SquareInternetImageView) v.findViewById(R.id.chat_list_item_message_imageview_image)).setImageUrl(m.imageUrl);
							}
						}
					});
				}
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_track, null);
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_track_imageview_image)).setPlaceholderImage(R.drawable.note);
				}
				final TrackItem t = (TrackItem) item;
				// Same guard as for messages.
				convertView.setTag(t);
				if (t.populated) {
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_track_imageview_image)).setImageUrl(t.imageUrl);
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_track_description)).setText(getString(R.string.chat_message_song_description, t.songName, t.artistName));
				} else {
					((SquareInternetImageView) convertView.findViewById(R.id.chat_list_item_track_imageview_image)).setImageUrl(null);
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_track_description)).setText("");
					final View v = convertView;
					// Track details are fetched on a new thread, and the results are applied back
					// on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							t.populateTrack();
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// isAdded guards getString and the views after the fragment
									// detaches. The tag check drops results for a row that has
									// since been reused for another item.
									if (isAdded() && t == v.getTag()) {
										((SquareInternetImageView) v.findViewById(R.id.chat_list_item_track_imageview_image)).setImageUrl(t.imageUrl);
										((TextView) v.findViewById(R.id.chat_list_item_track_text_track_description)).setText(getString(R.string.chat_message_song_description, t.songName, t.artistName));
									}
								}
							});
						}
					}).start();
				}
				// The vote text and colours are set on every bind, even before the track details
				// arrive, because they depend only on wasPumped and addedBy.
				String actionText;
				if (t.wasPumped) {
					actionText = getString(R.string.chat_message_pump, t.addedBy);
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_vote_result)).setTextColor(0xFFF34F80);
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_track_description)).setTextColor(0xFFF34F80);
				} else {
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_vote_result)).setTextColor(0xFF000000);
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_track_description)).setTextColor(0xFF000000);
					actionText = getString(R.string.chat_message_poop, t.addedBy);
				}
				if (t.addedBy != null) {
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_vote_result)).setText(actionText);
				} else {
					((TextView) convertView.findViewById(R.id.chat_list_item_track_text_vote_result)).setText("");
				}
			}
			// The time is relative to now without the "in ..." future form, and it is only
			// recomputed when the row is rebound.
			String time = DateUtils.getRelativeTimeSpanString(mActivity.getApplicationContext(), item.timestamp, false).toString();
			((TextView) convertView.findViewById(R.id.chat_list_item_text_time)).setText(time);
			return convertView;
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		// Cast before super so that mActivity is already set for every later callback; an activity
		// that is not a PartyActivity fails here.
		mActivity = (PartyActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * The list is not updated here. The new message appears when the chat query reports the pushed
	 * child.
	 */
	private void sendChatMessage() {
		String text = mChatTextInput.getText().toString();
		// The input is cleared before the push. afterTextChanged then sees an empty field and
		// disables the send button.
		mChatTextInput.setText("");
		Firebase fb = FirebaseUtils.getFirebase("messages/" + mChannelId);
		Map<String, Object> values = new HashMap<String, Object>();
		// getAuth() must be non-null, so the user has to be signed in before sending.
		values.put("created_by", fb.getAuth().getUid());
		values.put("created_at", System.currentTimeMillis());
		values.put("body", text);
		fb.push().setValue(values);
	}
	
	/**
	 * Carries the timestamp that addToCombined sorts on and the view type that the adapter
	 * switches on. Subclasses set viewType in their constructors.
	 */
	private class SortableListItem implements Comparable<SortableListItem> {
		public long timestamp;
		public int viewType;
		
		@Override
		public int compareTo(SortableListItem another) {
			return (int) (this.timestamp - another.timestamp);
		}
	}
	
	private class MessageItem extends SortableListItem {
		public String contents;
		public String from;
		public String imageUrl;
		public boolean populated;
		public MessageItem() {
			super();
			populated = false;
			viewType = ChatListAdapter.VIEW_TYPE_MESSAGE;
		}
		/**
		 * Reads the sender's profile_picture once. It sets imageUrl and populated, then calls the
		 * listener, which may be null.
		 */
		public void getUserImageUrl(final OnPopulatedListener listener) {
			FirebaseUtils.getFirebase("profiles/" + from).addListenerForSingleValueEvent(new PPValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					imageUrl = (String) dataSnapshot.child("profile_picture").getValue();
					populated = true;
					if (listener != null) {
						listener.onPopulated();
					}
				}
			});
			// populated is set as soon as the lookup is issued. Later binds therefore take the
			// populated branch and read imageUrl, which stays null until the profile arrives.
			populated = true;
		}
	}
	
	private class TrackItem extends SortableListItem {
		public String spotifyUri, addedBy, artistName, songName, imageUrl;
		public boolean wasPumped;
		public boolean populated;
		public TrackItem() {
			super();
			populated = false;
			viewType = ChatListAdapter.VIEW_TYPE_TRACK;
		}
		/**
		 * Does nothing once populated. It strips the "spotify:track:" prefix to get the id, and it
		 * leaves populated false if getTrackInfo returns null, so a later bind tries again.
		 */
		public void populateTrack() {
			if ( ! populated) {
				String songId = spotifyUri.replace("spotify:track:", "");
				if (songId != null) {
					TrackInfo ti = SpotifyUtils.getTrackInfo(mActivity.getApplicationContext(), songId);
					if (ti != null) {
						imageUrl = ti.getAlbumArtUriSmall();
						artistName = ti.getArtist();
						songName = ti.getSongTitle();
						populated = true;
					}
				}
			}
		}
	}
	
	private class ChatTextListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Send is enabled only while the field holds at least one character.
			mSendButton.setEnabled(s.length() > 0);
		}
	}
	
	/**
	 * Called on the Firebase callback path once a MessageItem's image URL has been filled in.
	 */
	public interface OnPopulatedListener {
		public void onPopulated();
	}

}
