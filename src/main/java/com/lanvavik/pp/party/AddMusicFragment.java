/*
 * Lets the user pick tracks from a list of playlists or from a text search, and queues each picked
 * track in Firebase under the channel named in the activity's intent. One ListView switches
 * between two adapters. The playlists adapter is filled when the presenter calls onPlaylistLoaded,
 * and the tracks adapter reads whichever vector mTracks points to at the moment. mListState
 * records which of the two is showing, so that back and an emptied search field can bring the
 * playlists view back. Playlist pages and Firebase writes run on worker threads and their results
 * are applied on the UI thread; identity checks on mTracks and mCurrentSearchListener let a
 * replaced playlist or search tell that it is no longer wanted.
 */
package com.lanvavik.pp.party;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.lanvavik.pp.Images.SquareInternetImageView;
import com.lanvavik.pp.R;
import com.lanvavik.pp.base.BaseFragment;
import com.lanvavik.pp.base.BasePresenter;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.spotify.TrackInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMusicFragment extends BaseFragment implements AddMusicPresenter.View {
    /**
     * Values of mListState: the playlists view, or a list of tracks that came from an opened
     * playlist or from a search.
     */
    private static final int LIST_STATE_PLAYLISTS = 0;
    private static final int LIST_STATE_RESULT = 1;

    private AddMusicPresenter mPresenter;
    private PartyActivity     mActivity;
    private ListView                                 mListView;
    private EditText                                 mSearchField;
    private AdapterView.OnItemClickListener          mTrackClickListener;
    private AdapterView.OnItemClickListener          mPlaylistClickListener;
    /**
     * Opening a playlist or applying a search puts a new vector here rather than clearing the old
     * one, so a worker or listener still holding the old vector can tell it was replaced by
     * comparing references.
     */
    private Vector<TrackInfo>                        mTracks            = new Vector<>();
    private PlaylistsListAdapter                     mPlaylistsAdapter  = new PlaylistsListAdapter();
    private TracksAdapter                            mTracksAdapter     = new TracksAdapter();
    private int                                      mListState         = LIST_STATE_PLAYLISTS;
    /**
     * The listener of the latest search; each keystroke overwrites it and an emptied field sets it
     * to null, which makes every older listener discard its results.
     */
    private SpotifyUtils.SearchListener              mCurrentSearchListener;
    private Vector<AddMusicPresenter.Playlist>       mPlaylists         = new Vector<>();
    private TextView                                 mTitleField;
    /**
     * Read from the intent extra "channel_id" and used as the last segment of the Firebase path
     * that tracks are queued under.
     */
    private String                                   mChannelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mActivity is already set here, because onAttach runs before onCreateView in the fragment
        // lifecycle.
        mChannelId = mActivity.getIntent().getStringExtra("channel_id");

        View v = inflater.inflate(R.layout.add_music, null);

        mPlaylistClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               showPlaylist(mPlaylistsAdapter.getItem(position));
            }
        };

        mTrackClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                TrackInfo t = mTracksAdapter.getItem(position);
                // Only the first click on a track flips its row to the added marker and sets its
                // flag, but addTrack runs on every click, so clicking an already added track
                // queues another entry.
                if (!t.isAdded()) {
                    ((ViewSwitcher) v.findViewById(R.id.tracks_list_item_viewswitcher_added)).showNext();
                    t.setAdded(true);
                }

                addTrack(t);
            }
        };

        mSearchField = (EditText) v.findViewById(R.id.add_music_edittext_search);
        mSearchField.addTextChangedListener(new SearchFieldListener());

        mListView= (ListView)v.findViewById(R.id.add_music_listview_list);
        // The view starts in the playlists state, matching the initial value of mListState.
        mListView.setAdapter(mPlaylistsAdapter);
        mListView.setOnItemClickListener(mPlaylistClickListener);

        mTitleField = (TextView) v.findViewById(R.id.add_music_textview_titlebar);

        // mPresenter must already have been set through createPresenter; the playlists arrive
        // later through onPlaylistLoaded.
        mPresenter.loadPlaylists();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PartyActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Being focusable in touch mode lets the root view hold focus and so receive the back key.
        getView().setFocusableInTouchMode(true);
        View.OnKeyListener backListener = new View.OnKeyListener() {
                                       @Override
                                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                                           // Back is consumed only while a track list is shown: it
                                           // restores the playlists adapter, its click listener
                                           // and the title, and returns true. In the playlists
                                           // state it returns false, so the activity handles back
                                           // itself.
                                           switch (mListState){
                                               case LIST_STATE_RESULT:
                                                   if (keyCode == KeyEvent.KEYCODE_BACK ) {
                                                       mListView.setAdapter(mPlaylistsAdapter);
                                                       mListView.setOnItemClickListener(mPlaylistClickListener);
                                                       mTitleField.setText(R.string.your_playlists);
                                                       mListState = LIST_STATE_PLAYLISTS;
                                                       return true;
                                                   }
                                           }
                                           return false;
                                       }
                                   };
        getView().setOnKeyListener(backListener);
        // A focused search field gets back before the root does.
        mSearchField.setOnKeyListener(backListener);
    }

    @Override
    public BasePresenter createPresenter() {
        // Creates the presenter once; later calls return the same instance, which onCreateView and
        // the playlist callbacks rely on.
        if (mPresenter == null) {
            mPresenter = new AddMusicPresenter(this);
        }
        return mPresenter;
    }

    private void showPlaylist(final AddMusicPresenter.Playlist playlist) {
        mListState = LIST_STATE_RESULT;
        mListView.setAdapter(mTracksAdapter);
        mTitleField.setText(getString(R.string.playlist_title, playlist.name));
        mListView.setOnItemClickListener(mTrackClickListener);
        // The root takes focus, so that back reaches its key listener set up in onStart.
        getView().requestFocus();
        // Each playlist gets its own vector, so an earlier playlist's pages still arriving land
        // in a vector that is no longer shown.
        final Vector<TrackInfo> playlistTracks = mTracks = new Vector<>();
        // Shows the new, empty vector at once, so the previous list disappears before the first
        // page of this playlist arrives.
        mTracksAdapter.notifyDataSetChanged();
        // Pages are fetched off the UI thread. Each page is posted to the UI thread, and only
        // there is the vector changed.
        new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = playlist.tracksUrl;
                            // Follows the "next" link until there is none or another list is
                            // shown. A page that fails to load or parse ends the loop, and earlier
                            // pages stay shown.
                            while (url != null && playlistTracks == mTracks) {
                                try {
                                    URL requestUrl = new URL(url);
                                    HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                                    urlConnection.setDoOutput(false);
                                    urlConnection.setDoInput(true);
                                    urlConnection.setRequestMethod("GET");
                                    // Each page is a GET that carries the current Spotify access
                                    // token as a bearer token.
                                    urlConnection.setRequestProperty("Authorization", "Bearer " + (SpotifyUtils.getAccessToken()));
                                    urlConnection.connect();

                                    int status = urlConnection.getResponseCode();
                                    if (status == HttpURLConnection.HTTP_OK) {

                                        StringBuffer data = new StringBuffer();
                                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                        String dataPart;
                                        while ((dataPart = in.readLine()) != null) {
                                            data.append(dataPart);
                                        }
                                        in.close();

                                        JSONObject json = new JSONObject(data.toString());
                                        url = json.getString("next");
                                        // A JSON null in "next" comes back from getString as the
                                        // text "null", so it is turned into null here to end the
                                        // loop after this page.
                                        if ("null".equalsIgnoreCase(url))
                                            url = null;

                                        JSONArray items = json.getJSONArray("items");
                                        int nbrOfTracks = items.length();

                                        final TrackInfo[] tracks = new TrackInfo[nbrOfTracks];
                                        for (int i = 0; i < nbrOfTracks; i++) {
                                            JSONObject item = items.getJSONObject(i);
                                            JSONObject track = item.getJSONObject("track");
                                            TrackInfo ti = tracks[i] = new TrackInfo();
                                            // Only the first artist's name is kept for each track.
                                            ti.setArtist(track.getJSONArray("artists").getJSONObject(0).getString("name"));
                                            ti.setSongTitle(track.getString("name"));

                                            JSONObject album = track.getJSONObject("album");

                                            JSONArray images = album.getJSONArray("images");
                                            int nbrOfImages = images.length();
                                            // Image URLs are assigned by position: the first is
                                            // the large one, the last the small one, and the
                                            // second the medium one, or the small one when there
                                            // is only one image. With three images, large is index
                                            // 0, medium 1 and small 2; with a single image all
                                            // three get the same URL; with none, no URL is set.
                                            if (nbrOfImages > 0) {
                                                ti.setAlbumArtUriLarge(images.getJSONObject(0).getString("url"));
                                                ti.setAlbumArtUriSmall(images.getJSONObject(nbrOfImages - 1).getString("url"));
                                                if (nbrOfImages > 1) {
                                                    ti.setAlbumArtUriMedium(images.getJSONObject(1).getString("url"));
                                                } else {
                                                    ti.setAlbumArtUriMedium(ti.getAlbumArtUriSmall());
                                                }
                                            }
                                            // The duration is kept in milliseconds; the row shows
                                            // it through getDurationString.
                                            ti.setDuration(track.getLong("duration_ms"));
                                            ti.setTrackUri(track.getString("uri"));
                                        }

                                        // tracks is a new array for each page, so this runnable
                                        // appends exactly this page to the vector captured for
                                        // this playlist, even if mTracks has since moved on to
                                        // another list.
                                        mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        for (TrackInfo ti : tracks) {
                                                                            playlistTracks.add(ti);
                                                                        }
                                                                        mTracksAdapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                        );

                                    } else {
                                        // Stop paging on an error response
                                        url = null;
                                    }

                                    // Reached only when no exception was thrown; the catch blocks
                                    // leave the loop without this call.
                                    urlConnection.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    break;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    break;
                                }

                            }
                        }
                    }
            ).start();
        }

    private void addTrack(final TrackInfo track) {
        // Writes one entry per call under queued_tracks/<channel id>. push() creates a child with
        // a generated key, so repeated calls for the same track add separate entries instead of
        // overwriting one. The entry holds the uid of the signed-in Firebase user, the track's
        // duration in milliseconds, the local time in milliseconds since the epoch, and the
        // track's URI.
        new Thread( new Runnable() {
            @Override
            public void run() {
                Firebase fb = FirebaseUtils.getFirebase("queued_tracks/" + mChannelId);
                Map<String, Object> song = new HashMap<>();
                song.put("created_by", fb.getAuth().getUid());
                  song.put("duration", track.getDuration());
                song.put("created_at", System.currentTimeMillis());
                song.put("uri", track.getTrackUri());
                // The completion listener only prints the outcome, so the caller is not told
                // whether the write worked.
                fb.push().setValue(song, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        System.out.println("Add track complete");
                        if (firebaseError != null) {
                            System.out.println("Got error: " + firebaseError.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the mTracks field on every call, so it sees the vector swapped in by a search or a
     * playlist.
     */
    private class TracksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTracks.size();
        }

        @Override
        public TrackInfo getItem(int position) {
            return mTracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final TrackInfo trackInfo = getItem(position);
            // The album art placeholder is set only when a row is first inflated; recycled rows
            // keep the one they already have.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracks_list_item, null);
                SquareInternetImageView imageView = (SquareInternetImageView) view.findViewById(R.id.tracks_list_item_imageview_albumart);
                imageView.setPlaceholderImage(R.drawable.note);
            }

            ((ViewSwitcher) view.findViewById(R.id.tracks_list_item_viewswitcher_added)).setDisplayedChild(trackInfo.isAdded() ? 1 : 0);
            ((SquareInternetImageView) view.findViewById(R.id.tracks_list_item_imageview_albumart)).setImageUrl(trackInfo.getAlbumArtUriSmall());
            ((TextView) view.findViewById(R.id.tracks_list_item_text_track_name)).setText(trackInfo.getSongTitle());
            ((TextView) view.findViewById(R.id.tracks_list_item_text_duration)).setText(trackInfo.getDurationString());

            // The switcher is set on every bind from the track's added flag, so a recycled row does
            // not carry the previous track's marker.
            return view;
        }
    }

    private class SearchFieldListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, final int start, final int count, int after) {
            // Each non-empty change starts a new search with the whole text. Typing "abc" starts
            // three searches, for "a", "ab" and "abc"; only the listener of the last one is still
            // in mCurrentSearchListener, so the results of the first two are dropped. mListState
            // switches to the result state at once, before any result is shown.
            if (s.length() > 0) {
                mListState = LIST_STATE_RESULT;
                SpotifyUtils.search(s.toString(), mCurrentSearchListener = new SpotifyUtils.SearchListener() {
                    @Override
                    public void onSearchFinished(TrackInfo[] tracks) {
                        // Results are copied into a new vector inside the callback, but mTracks is
                        // only swapped on the UI thread.
                        if (mCurrentSearchListener == this) {
                            final Vector<TrackInfo> newTracks = new Vector<>(tracks.length);
                            for (TrackInfo ti : tracks) {
                                newTracks.add(ti);
                            }

                            final SpotifyUtils.SearchListener listener = this;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again here, as the field may have been cleared
                                    // since.
                                    if (mCurrentSearchListener != listener) {
                                        return;
                                    }
                                    // Swapping mTracks also stops the worker of a playlist that
                                    // was open, after its current page, because its vector no
                                    // longer matches.
                                    mTracks = newTracks;
                                    mListView.setAdapter(mTracksAdapter);
                                    mListView.setOnItemClickListener(mTrackClickListener);
                                    mTracksAdapter.notifyDataSetChanged();
                                    mTitleField.setText(R.string.search_result);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSearchFailed() {
                        // TODO: Handle error
                    }
                }, mActivity.getApplicationContext());
            }
            else {
                // Clearing the listener first makes any search still in flight fail both identity
                // checks and drop its results.
                mCurrentSearchListener = null;
                mActivity.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          mTitleField.setText(R.string.your_playlists);
                                          mListState = LIST_STATE_PLAYLISTS;
                                          mListView.setAdapter(mPlaylistsAdapter);
                                          mListView.setOnItemClickListener(mPlaylistClickListener);
                                          // Notifies because mPlaylists may have been replaced by
                                          // onPlaylistLoaded while the search results were shown.
                                          mPlaylistsAdapter.notifyDataSetChanged();
                                      }
                                  }
                );
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class PlaylistsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPlaylists.size();
        }

        @Override
        public AddMusicPresenter.Playlist getItem(int position) {
            return mPlaylists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_list_item, null);
            }

            ((TextView) view.findViewById(R.id.playlist_list_item_text_playlist_name)).setText(getItem(position).name);
            // A negative count, as given to the "My Music" entry, shows no song count at all.
            if (getItem(position).nbrOfSongs >= 0) {
                ((TextView) view.findViewById(R.id.playlist_list_item_text_nbr_tracks)).setText(parent.getContext().getString(R.string.playlist_songcount, Integer.toString(getItem(position).nbrOfSongs)));
            } else {
                ((TextView) view.findViewById(R.id.playlist_list_item_text_nbr_tracks)).setText("");
            }

            return view;
        }
    }

    @Override
    public void onPlaylistLoaded(Vector<AddMusicPresenter.Playlist> playlists) {
        // The presenter's vector replaces the current one; the adapter reads mPlaylists on every
        // call, so notifying is enough to show it.
        mPlaylists = playlists;
        mPlaylistsAdapter.notifyDataSetChanged();
    }
}
