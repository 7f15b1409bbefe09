/*
 * Runs the screen for one party channel: a three-page pager (chat, player, add music) with page
 * dots, a status line, a menu overlay and an invite button. On create it reads the channel id and
 * name from the intent, starts PlayerService for that channel and writes the user's entry under
 * connected_users, writing it again whenever it becomes null. While the activity is started, a
 * listener on the channel's current_track node caches the latest snapshot, updates the status text
 * and passes the snapshot to every registered TrackDataListener, so fragments that subscribe late
 * still get the current track. The mute setting lives in private shared preferences and reaches
 * the service by starting it again. On destroy the activity detaches its listeners and deletes its
 * own connected_users entry, and pressing back stops the service.
 */
package com.lanvavik.pp.party;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.lanvavik.pp.R;
import com.lanvavik.pp.dialogs.DialogUtils;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.notification.NotificationHandler;
import com.lanvavik.pp.player.PlayerService;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.users.Users;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PartyActivity extends FragmentActivity {

    /**
     * Intent extra keys; EXTRA_CHANNEL_ID is also put on the intent that starts PlayerService in
     * turnOnService.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";

    /**
     * Page positions shared by PagerAdapter.getItem and the page-change listener; they must stay
     * within 0 to getCount() - 1, which is 0 to 2.
     */
    private static final int PAGE_INDEX_CHAT = 0;
    private static final int PAGE_INDEX_PLAYER = 1;
    private static final int PAGE_INDEX_ADD = 2;


    private String mChannelName;
    private ViewPager mPager;
    private String mChannelId;
    private TextView mStatusTextView;
    /**
     * Status text for the player page, kept here so onPageSelected can restore it after the chat
     * or add page has replaced the shown text with its own string.
     */
    private String mStatusText;
    private ViewGroup mPageIndicatorContainer;
    /**
     * Filled by subscribeToTrackDataChanged and walked on each current-track change by
     * CurrentSongListener.
     */
    private Vector<TrackDataListener> mTrackDataListeners = new Vector<TrackDataListener>();
    private View mMenuButton;
    private View mInviteButton;
    /**
     * Set by CurrentSongListener; the uri is null while nothing is playing, and the add-to-Spotify
     * button does nothing in that state.
     */
    private String mCurrentTrackUri;
    private long mCurrentTrackStartTime;
    /**
     * Latest current_track snapshot, null until the first callback arrives.
     */
    private DataSnapshot mCurrentTrack;

    /**
     * Stops hideMenu from starting a second fade-out while one is still running; onAnimationEnd
     * resets it.
     */
    private boolean mHidingMenu = false;

    private Firebase mFirebase;
    private CurrentSongListener mCurrentSongListener;
    private ValueEventListener mMyselfListener;
    private Firebase mMyselfFirebase;

    /**
     * Preferences file and key for the sound toggle; playbackEnabled treats an absent key as
     * enabled.
     */
    private static final String STORAGE = "com.lanvavik.pp.PartyActivity";
    private static final String STORAGE_KEY_PLAYBACK = "playback_enabled";

    /**
     * Stays null if the Users constructor throws in onCreate.
     */
    private Users mUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remember to call setAndroidContext before any instantiation of Firebase
        Firebase.setAndroidContext(getApplicationContext());

        setContentView(R.layout.party);

        mPager = (ViewPager) findViewById(R.id.party_viewpager_pager);
        // Setting the adapter must come before initPageIndicators, which reads the page count from
        // it.
        PagerAdapter pagerAdatper = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdatper);
        mPager.setCurrentItem(PAGE_INDEX_PLAYER);
        // The offscreen limit equals the page count (3), so no page fragment is destroyed when the
        // user swipes between far pages.
        mPager.setOffscreenPageLimit(pagerAdatper.getCount());

        mChannelName = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
        mChannelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        ((TextView)findViewById(R.id.party_textview_channelname)).setText(getString(R.string.channel_title, mChannelName));

        mStatusTextView = (TextView) findViewById(R.id.party_textview_status);
        mPageIndicatorContainer = (ViewGroup) findViewById(R.id.party_layout_pageindicators);
        initPageIndicators();
        setupButtons();
        // The service is started after mChannelId is read, because the channel id goes into its
        // intent.
        turnOnService();
        // If Users or addSelfToChannel throws, the relogin dialog is shown; mMyselfListener may
        // then stay null, and onDestroy skips the channel removal.
        try {
            mUsers = new Users(getApplicationContext(), mChannelId);
            addSelfToChannel();
        } catch (RuntimeException e) {
            DialogUtils.showReloginDialog(this);
        }
    }

    private void setupButtons() {
        mMenuButton = findViewById(R.id.party_imageview_menubutton);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        mInviteButton = findViewById(R.id.party_imageview_addbutton);
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Firebase work and building the share intent run off the UI thread, and
                // startActivity is called from this worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Firebase invites = FirebaseUtils.getFirebase("invites");
                        Map<String, Object> values = new HashMap<String, Object>();
                        values.put("channel", mChannelId);
                        values.put("created_at", System.currentTimeMillis());
                        values.put("created_by", FirebaseUtils.getUserId());

                        String inviteId = "";

                        // push creates a child with a unique key; that key is the invite id placed
                        // into the share text together with the display name and channel name.
                        Firebase newNode = invites.push();
                        newNode.setValue(values);
                        inviteId = newNode.getKey();
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        String displayName = null;
                        // Either a null mUsers or an unknown user throws here, and a null display
                        // name gets the same fallback, so the user id is always the last resort.
                        try {
                            displayName = getUsers().getUser(FirebaseUtils.getUserId()).getDisplayName();
                        } catch (NullPointerException npe) {
                            displayName = FirebaseUtils.getUserId();
                        }
                        if (displayName == null) {
                            displayName = FirebaseUtils.getUserId();
                        }
                        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text, displayName, mChannelName, inviteId));
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
                        i.setType("text/plain");
                        startActivity(Intent.createChooser(i, getString(R.string.invite_chooser_title)));
                    }
                }).start();
            }
        });

        findViewById(R.id.party_textview_add_to_spotify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentTrackUri != null) {
                    // Strips the URI prefix to get the bare track id, so "spotify:track:abc"
                    // becomes "abc".
                    SpotifyUtils.addSongToMyMusic(getApplicationContext(),
                            mCurrentTrackUri.replace("spotify:track:", ""), new SpotifyUtils.WorkDoneListener() {

                        @Override
                        public void success() {
                            // The callbacks are not assumed to run on the UI thread, so each toast
                            // is posted with runOnUiThread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.save_track_success, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                        @Override
                        public void failed() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.save_track_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });

        TextView toggleMusicButton = (TextView) findViewById(R.id.party_textview_toggle_sound);
        // The label names the action a click will take, so it reads sound_off while playback is
        // on.
        toggleMusicButton.setText(playbackEnabled() ? R.string.sound_off : R.string.sound_on);
        toggleMusicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playbackEnabled()) {
                    ((TextView) v).setText(R.string.sound_on);
                    mutePlayback();
                } else {
                    ((TextView) v).setText(R.string.sound_off);
                    unmutePlayback();
                }
            }
        });
        // Tapping the overlay itself closes the menu.
        findViewById(R.id.party_layout_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing here and unsubscribing in onStop keeps the current-track listener active
        // only while the activity is started; each onStart creates a new listener.
        subscribeToCurrentSong();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a subscribe that failed because getFirebase returned null.
        if (mCurrentSongListener != null) {
            mFirebase.removeEventListener(mCurrentSongListener);
            mCurrentSongListener = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A notification appears only when the screen is left without finishing, for example when
        // the user goes home; onResume hides it again.
        if (!isFinishing()) {
            NotificationHandler.showNotificaiton(getApplicationContext(), mChannelId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHandler.hideNotification(getApplicationContext());
    }

    private void addSelfToChannel() {
        // Writes the current time under this user's id in the channel's connected_users node.
        Firebase fb = FirebaseUtils.getFirebase("connected_users/" + mChannelId);
        fb.child(FirebaseUtils.getUserId()).setValue(System.currentTimeMillis());

        mMyselfFirebase = FirebaseUtils.getFirebase("connected_users/" + mChannelId + "/" + FirebaseUtils.getUserId());
        mMyselfFirebase.addValueEventListener(mMyselfListener = new PPValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the entry was removed, so it is written again with a fresh
                // timestamp while the listener stays attached.
                if (dataSnapshot.getValue() == null) {
                    Firebase fb = FirebaseUtils.getFirebase("connected_users/" + mChannelId);
                    fb.child(FirebaseUtils.getUserId()).setValue(System.currentTimeMillis());
                }
            }
        });
    }

    private void removeSelfFromChannel() {
        // This is called only from onDestroy, after the listener has been detached; otherwise the
        // listener would see the null value and write the entry back.
        mMyselfFirebase.removeValue();
    }

    private void subscribeToCurrentSong() {
        // Create a reference to a Firebase location

        mFirebase = FirebaseUtils.getFirebase("current_track/" + mChannelId);
        // A null reference is treated as a missing login, and the relogin dialog is shown.
        if (mFirebase != null) {
            // Create the listener
            mCurrentSongListener = new CurrentSongListener();
            mFirebase.addValueEventListener(mCurrentSongListener);
        } else {
            DialogUtils.showReloginDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only when the menu is not visible does back stop the
        // player service and leave the screen.
        if (findViewById(R.id.party_layout_menu).getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            turnOffService();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mCurrentSongListener != null) {
            mFirebase.removeEventListener(mCurrentSongListener);
            mCurrentSongListener = null;
        }
        // The listener is detached before the value is removed, so the removal is not undone.
        if (mMyselfListener != null) {
            mMyselfFirebase.removeEventListener(mMyselfListener);
            removeSelfFromChannel();
            mMyselfListener = null;
        }
        super.onDestroy();
    }

    /**
     * Adds one dot per adapter page and pre-selects the player page, matching setCurrentItem in
     * onCreate.
     */
    private void initPageIndicators() {
        int nbrOfViews = mPager.getAdapter().getCount();
        int currentView = PAGE_INDEX_PLAYER;

        int padding = getResources().getDimensionPixelSize(R.dimen.page_indicator_padding);

        for (int i = 0; i < nbrOfViews; i++) {
            ImageView iv = new ImageView(getApplicationContext());
            iv.setImageResource(R.drawable.page_indicator);
            iv.setPadding(padding, padding, padding, padding);

            if (i == currentView) {
                iv.setSelected(true);
            }
            mPageIndicatorContainer.addView(iv);
        }
        mPageIndicatorContainer.requestLayout();

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Marks only the dot whose index equals the new position as selected.
                int viewCount = mPageIndicatorContainer.getChildCount();
                for (int i = 0; i < viewCount; i++) {
                    if (i == position) {
                        mPageIndicatorContainer.getChildAt(i).setSelected(true);
                    } else {
                        mPageIndicatorContainer.getChildAt(i).setSelected(false);
                    }
                }
                switch (position) {
                    case PAGE_INDEX_CHAT:
                        animateOutMenuButton();
                        animateInInviteButton();
                        mStatusTextView.setText(getString(R.string.status_text_chat));
                        break;
                    case PAGE_INDEX_PLAYER:
                        mStatusTextView.setText(mStatusText);
                        animateInMenuButton();
                        // The invite button is shown only on the chat page; it is faded out only
                        // when visible, so a GONE button is not animated.
                        if (mInviteButton.getVisibility() == View.VISIBLE) {
                            animateOutInviteButton();
                        }
                        break;
                    case PAGE_INDEX_ADD:
                        animateOutMenuButton();
                        mStatusTextView.setText(getString(R.string.status_text_add_songs));
                        break;
                }
            }

            private void animateOutInviteButton() {
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is set GONE at the end of the fade and its animation cleared,
                        // so it does not stay in its faded end state.
                        mInviteButton.setVisibility(View.GONE);
                        mInviteButton.clearAnimation();
                    }
                });
                mInviteButton.startAnimation(fadeOut);
            }

            private void animateInInviteButton() {
                mInviteButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                // The fade-in starts and then the view is made visible, so it animates in from
                // hidden.
                mInviteButton.setVisibility(View.VISIBLE);
            }

            private void animateOutMenuButton() {
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMenuButton.setVisibility(View.GONE);
                        mMenuButton.clearAnimation();
                    }
                });
                mMenuButton.startAnimation(fadeOut);
            }

            private void animateInMenuButton() {
                mMenuButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                mMenuButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A listener that subscribes after the channel's current track is known gets it at once.
     */
    public void subscribeToTrackDataChanged(TrackDataListener listener) {
        mTrackDataListeners.add(listener);
        // A snapshot with a null value, meaning nothing is playing, is still delivered to the new
        // listener.
        if (mCurrentTrack != null) {
            listener.onTrackDataChanged(mCurrentTrack);
        }
    }

    private class CurrentSongListener extends PPValueEventListener {
        @Override
        public void onDataChange(DataSnapshot track) {
            // The snapshot is cached even when empty, so late subscribers also learn that nothing
            // is playing.
            mCurrentTrack = track;
            if (track.getValue() == null) {
                mStatusText = getString(R.string.status_nothing_playing);
                mCurrentTrackUri = null;
            } else {
                mStatusText = getString(R.string.status_now_playing);
                mCurrentTrackUri = (String) track.child("uri").getValue();
                mCurrentTrackStartTime = (Long) track.child("started_at").getValue();
            }
            // The shown text changes only on the player page; on other pages mStatusText is
            // applied when the user swipes back.
            if (mPager.getCurrentItem() == PAGE_INDEX_PLAYER) {
                mStatusTextView.setText(mStatusText);
            }
            for (TrackDataListener l : mTrackDataListeners) {
                l.onTrackDataChanged(track);
            }

        }
    }

    private void showMenu() {
        View menu = findViewById(R.id.party_layout_menu);
        menu.setVisibility(View.VISIBLE);
        menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
    }

    private void hideMenu() {
        if (!mHidingMenu) {
            mHidingMenu = true;
            // The listener resets mHidingMenu and hides the view only once the fade-out has
            // finished.
            final View menu = findViewById(R.id.party_layout_menu);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHidingMenu = false;
                    menu.setVisibility(View.GONE);
                    menu.clearAnimation();
                }
            });
            menu.startAnimation(animation);
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 yields null; getCount keeps the pager within that range.
            Fragment fragment = null;
            switch (position) {
                case PAGE_INDEX_PLAYER:
                    fragment = new PlayingFrament();
                    break;
                case PAGE_INDEX_ADD:
                    fragment = new AddMusicFragment();
                    break;
                case PAGE_INDEX_CHAT:
                    fragment = new ChatFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Implemented by callers of subscribeToTrackDataChanged and called with each current_track
     * snapshot.
     */
    interface TrackDataListener {
        public void onTrackDataChanged(DataSnapshot data);
    }

    private void mutePlayback() {
        // commit writes the value synchronously, so it is stored before updateService runs.
        getSharedPreferences(STORAGE, MODE_PRIVATE).edit().putBoolean(STORAGE_KEY_PLAYBACK, false).commit();
        updateService();
    }

    private void unmutePlayback() {
        getSharedPreferences(STORAGE, MODE_PRIVATE).edit().putBoolean(STORAGE_KEY_PLAYBACK, true).commit();
        updateService();
    }

    private void turnOnService() {
        Intent i = new Intent(getApplicationContext(), PlayerService.class);
        i.putExtra(PartyActivity.EXTRA_CHANNEL_ID, mChannelId);
        startService(i);
    }

    private void updateService() {
        // An update is just another startService call with the channel id; a running service gets
        // a new start command rather than a second instance.
        turnOnService();
    }

    private void turnOffService() {
        stopService(new Intent(getApplicationContext(), PlayerService.class));
    }

    private boolean playbackEnabled() {
        return getSharedPreferences(STORAGE, MODE_PRIVATE).getBoolean(STORAGE_KEY_PLAYBACK, true);
    }

    /**
     * Returns null when the Users constructor threw in onCreate.
     */
    protected Users getUsers() {
        return mUsers;
    }
}
