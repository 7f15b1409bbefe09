/*
 * Shows the track now playing in a party channel and runs its timed vote, where each listener
 * either pumps or poops the track. The hosting PartyActivity pushes track snapshots into
 * onTrackDataChanged. That method resets the vote UI, loads the track details on a worker thread
 * and, while the vote window is still open, starts a countdown thread. Two database listeners
 * follow whether voting is open and the per-user votes; they are added in onStart and removed in
 * onStop. New voters are resolved off the UI thread and handed to PooperView to animate. onAttach
 * must run before onCreateView, which reads the activity.
 */
package com.lanvavik.pp.party;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.squareup.picasso.Picasso;
import com.lanvavik.pp.PPApplication;
import com.lanvavik.pp.R;
import com.lanvavik.pp.base.BaseFragment;
import com.lanvavik.pp.base.BasePresenter;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.spotify.TrackInfo;
import com.lanvavik.pp.users.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PlayingFrament extends BaseFragment implements PartyActivity.TrackDataListener, PlayingPresenter.View {

    private PartyActivity mActivity;
    /**
     * The started_at value of the track now shown, used as its identity. It starts at 0, so a
     * track whose started_at is 0 is never seen as a change.
     */
    private long mCurrentTrackUid;
    private TextView mSongTitleTextView;
    private TextView mArtistNameTextView;
    private PooperView mPooperView;
    private ImageView mPumpButton;
    private ImageView mPoopButton;
    private ImageView mAlbumArtView;
    private View mViewRoot;
    private CountdownView mCountdownView;
    /**
     * Points at current_track/<channel>/votes while the votes listener is attached through
     * subscribeToVotes; onStop detaches it and sets this back to null.
     */
    private Firebase mVotesFirebase;
    private String mChannelId;
    private TextView mUserActionTextView;
    private Firebase mVotingOpenFirebase;
    private VotesDataListener mVotesListener = new VotesDataListener();
    /**
     * Length of the vote window in milliseconds, counted from the track's started_at.
     */
    private int votingTime = 30000;
    private PlayingPresenter mPresenter;
    private VotingOpenListner mVotingOpenListner = new VotingOpenListner();
    /**
     * Vote keys already taken from a votes snapshot, so each voter is animated once per track. It
     * is cleared on every track change, and addVoterToVoterView also changes it from another
     * thread; Vector methods are synchronized.
     */
    private Vector<String> mVoters = new Vector<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The channel comes from the launching intent. mActivity is already set here because the
        // fragment lifecycle calls onAttach before this method.
        mChannelId = mActivity.getIntent().getStringExtra("channel_id");
        mViewRoot = inflater.inflate(R.layout.player, container, false);
        mSongTitleTextView = (TextView) mViewRoot.findViewById(R.id.player_textview_songtitle);
        mArtistNameTextView = (TextView) mViewRoot.findViewById(R.id.player_textview_artist);
        mUserActionTextView = (TextView) mViewRoot.findViewById(R.id.player_textview_youraction);
        mAlbumArtView = (ImageView) mViewRoot.findViewById(R.id.player_imageview_albumart);
        mCountdownView = (CountdownView) mViewRoot.findViewById(R.id.player_countdown_view);
        // Gives the album art a minimum height equal to the shorter screen side, e.g. min(1920,
        // 1080) = 1080 px on a 1080 x 1920 display.
        Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(size);
        mAlbumArtView.setMinimumHeight(Math.min(size.y, size.x));
        mAlbumArtView.setImageResource(R.drawable.album_placeholder);
        mPooperView =(PooperView) mViewRoot.findViewById(R.id.player_pooperview);

        mPumpButton = (ImageView) mViewRoot.findViewById(R.id.player_imageview_pump);
        mPoopButton =(ImageView) mViewRoot.findViewById(R.id.player_imageview_poop);
        // PooperView reads both button positions in its onLayout, so it must have both views
        // before the first layout pass.
        mPooperView.setPoopAndPumpViews(mPoopButton, mPumpButton);
        mPumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pump();
            }
        });
        mPoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poop();
            }
        });
        // Track changes need the views above, so the page subscribes only once they exist.
        mActivity.subscribeToTrackDataChanged(this);
        return mViewRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PartyActivity) activity;
    }

    @Override
    public void onTrackDataChanged(DataSnapshot currentTrack) {

        // started_at is compared with the device clock in milliseconds and also identifies the
        // track; a missing value means nothing is playing, and the guide is shown instead.
        DataSnapshot startedAt = currentTrack.child("started_at");
        Long curTrackUid = (Long) startedAt.getValue();

        if (curTrackUid == null) {
            showGuide();
        }
        else if (curTrackUid.longValue() != mCurrentTrackUid ) {

            // Resets the vote UI for the new track: the countdown at zero, both buttons enabled,
            // no action text, and no animated or known voters.
            mCountdownView.setVisibility(View.VISIBLE);
            mCountdownView.update(0.0f);
            mPoopButton.setEnabled(true);
            mPumpButton.setEnabled(true);
            mUserActionTextView.setText("");
            mPooperView.clearVoters();
            mVoters.clear();

            // Covers track data that arrives before onStart has attached the votes listener;
            // otherwise the existing subscription is kept.
            if (mVotesFirebase == null) {
                subscribeToVotes();
            }
            //here track changed
            mCurrentTrackUid = curTrackUid.longValue();
            // A started_at later than the device clock is clamped to now, so the window never ends
            // more than 30 s after the track is seen. Example: a start 10 000 ms ago gives 10 000
            // < 30 000, so the countdown begins at 20 000 / 30 000 ≈ 0.67.
            long startTime = Math.min(curTrackUid, System.currentTimeMillis());
            String uri = (String) currentTrack.child("uri").getValue();
            setupTrackInfo(uri);
            hideGuide();

            // we can also join a party after the first seconds of the song where voting is over
            if (System.currentTimeMillis() - startTime < votingTime) {
                // If the window has already passed, no thread starts and the countdown stays at
                // zero.
                final long votingEnd = startTime + votingTime;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls about every 10 ms. The thread ends by itself once votingEnd
                        // passes or another track starts.
                        while (votingEnd > System.currentTimeMillis() && curTrackUid == mCurrentTrackUid) {

                            // Each poll posts one UI update with the remaining fraction (votingEnd
                            // - now) / votingTime, which falls toward 0.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCountdownView.update((float)(votingEnd - System.currentTimeMillis()) / votingTime);
                                }
                            });
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Adds the voting-open listener first and then the votes listener; onStop removes both, so
        // the fragment listens only while it is started.
        mVotingOpenFirebase = FirebaseUtils.getFirebase("voting/" + mChannelId);
        if (mVotingOpenFirebase != null) {
            mVotingOpenFirebase.addValueEventListener(mVotingOpenListner);
            subscribeToVotes();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVotingOpenFirebase != null) {
            mVotingOpenFirebase.removeEventListener(mVotingOpenListner);
            mVotingOpenFirebase = null;
        }
        if (mVotesFirebase != null) {
            mVotesFirebase.removeEventListener(mVotesListener);
            mVotesFirebase = null;
        }
    }

    /**
     * Detaches the listener from any earlier reference before replacing it, so at most one votes
     * listener is attached.
     */
    private void subscribeToVotes() {
        if (mVotesFirebase != null) {
            mVotesFirebase.removeEventListener(mVotesListener);
        }

        mVotesFirebase = FirebaseUtils.getFirebase("current_track/" + mChannelId
                + "/votes");
        mVotesFirebase.addValueEventListener(mVotesListener);
    }


    /**
     * Runs on a worker thread. It tries up to 10 times, sleeping 500 ms each time (about 5 s in
     * all), for the user to exist and be populated. The user is fetched again only while it is
     * null, so a user that exists but is not populated is added anyway once the retries run out. A
     * voter who is never found is dropped from mVoters, so a later votes snapshot can try again.
     */
    private void addVoterToVoterView(Voter voter) {
        User user = mActivity.getUsers().getUser(voter.name);
        int retry=0;

        while ((user == null || !user.isPopulated()) && retry ++ < 10) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            if (user == null) {
                user = mActivity.getUsers().getUser(voter.name);
            }

        }
        if (user != null) {
            // addVoter redraws through postInvalidate, which may be called from this worker
            // thread.
            mPooperView.addVoter(user, voter.pump);
        }
        else {
            mVoters.remove(voter.name);
        }
    }
    /**
     * Both guide helpers do nothing until onCreateView has inflated the root.
     */
    private void showGuide() {
        if (mViewRoot != null) {
            mViewRoot.findViewById(R.id.player_layout_nothing_playing).setVisibility(View.VISIBLE);
        }
    }
    private void hideGuide() {
        if (mViewRoot != null) {
            mViewRoot.findViewById(R.id.player_layout_nothing_playing).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the track details on a new thread, then posts the UI work to the album art view so
     * that it runs on the UI thread. The id is whatever follows the "spotify:track:" prefix in the
     * URI.
     */
    private void setupTrackInfo(final String spotifyUrl) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    String spotifyId = spotifyUrl.replace("spotify:track:", "");
                    final TrackInfo track = SpotifyUtils.getTrackInfo(mActivity.getApplicationContext(), spotifyId);
                    mAlbumArtView.post(new Runnable() {
                        @Override
                        public void run() {

                            // Loads the large album art scaled to fit the view. No placeholder is
                            // set while it loads, and the drawable from onCreateView returns if
                            // loading fails.
                            Picasso.with(PPApplication.getAppContext()).load(track.getAlbumArtUriLarge()).
                                    noPlaceholder().
                                    error(R.drawable.album_placeholder).
                                    fit().into(mAlbumArtView);

                            mArtistNameTextView.setText(getString(R.string.artist_title, track.getArtist()));
                            mSongTitleTextView.setText(track.getSongTitle());
                        }
                    });

                }
            }).start();

        }


    /**
     * Writes only this user's entry, uid → true, under the votes node, and updateChildren leaves
     * other users' votes as they are. poop below does the same with false. Errors are only
     * printed.
     */
    private void pump() {
        Map<String, Object> votes = new HashMap<>();
        votes.put(mVotesFirebase.getAuth().getUid(), true);
        mVotesFirebase.updateChildren(votes, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    System.out.println("Got error: " + firebaseError.getMessage());
                }
            }
        });
    }
    private void poop() {
        Map<String, Object> votes = new HashMap<>();
        votes.put(mVotesFirebase.getAuth().getUid(), false);
        mVotesFirebase.updateChildren(votes, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    System.out.println("Got error: " + firebaseError.getMessage());
                }
            }
        });
    }

    @Override
    public BasePresenter createPresenter() {
        // Creates the presenter on the first call and returns that same instance afterwards.
        if (mPresenter == null) {
            mPresenter = new PlayingPresenter(this);
        }
        return mPresenter;
    }


    /**
     * One vote read from the database: the voter's key, and true for pump or false for poop.
     */
    private class Voter {
        public String name;
        public boolean pump;
        public Voter(String name, boolean pump) {
            this.name = name;
            this.pump= pump;
        }
    }
    /**
     * Each snapshot holds every vote for the current track, so names already in mVoters are
     * skipped. A voter who later changes a vote is not animated again.
     */
    private class VotesDataListener extends PPValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            Iterable<DataSnapshot> voters = dataSnapshot.getChildren();
            Iterator<DataSnapshot> iter = voters.iterator();
            final Vector<Voter> newVoters = new Vector<>();
             while (iter.hasNext()) {
                 DataSnapshot voter = iter.next();
                 String userName = voter.getKey();
                 // The cast needs a Boolean value; pump and poop write true or false.
                 boolean pump = (boolean)voter.getValue();

                 if (!mVoters.contains(userName)) {
                     mVoters.add(userName);
                     newVoters.add(new Voter(userName, pump));

                     // check if current user is voting
                     if (userName.equals(FirebaseUtils.getUserId())) {
                         mPumpButton.setEnabled(false);
                         mPoopButton.setEnabled(false);

                         mUserActionTextView.setTextColor(pump ? 0xFFF34F80 : Color.BLACK);
                         mUserActionTextView.setText(pump ? R.string.you_pumped: R.string.you_pooped);
                     }
                 }
             }
            // The user lookup can sleep for seconds, so the new voters are resolved one after
            // another on a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Voter voter : newVoters) {
                        addVoterToVoterView(voter);
                    }
                }
            }).start();
        }
    }

    // when voting is open button events are handled
    private class VotingOpenListner extends PPValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                // A missing voting flag unboxes null and throws NullPointerException; that is
                // caught, and the buttons keep their state.
                boolean enabled = (boolean) dataSnapshot.getValue();
                mPumpButton.setEnabled(enabled);
                mPoopButton.setEnabled(enabled);
                // Closing the vote hides the countdown. Reopening it does not show the countdown
                // again; only the next track change does.
                if (!enabled) {
                    mCountdownView.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {

            }
        }
    }
}
