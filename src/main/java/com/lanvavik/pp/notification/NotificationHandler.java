package com.lanvavik.pp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.lanvavik.pp.R;
import com.lanvavik.pp.SplashActivity;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;
import com.lanvavik.pp.spotify.SpotifyUtils;
import com.lanvavik.pp.spotify.TrackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

/**
 * Event handler for showing/hiding the party status bar notification
 */
public class NotificationHandler {

    /**
     * A single fixed id means every notify replaces the same notification, and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 593;
    /**
     * Broadcast actions fired by the notification's vote buttons. The receiver's filter holds
     * both.
     */
    public final static String INTENT_ACTION_PUMP = "com.lanvavik.pp.PUMP";
    public final static String INTENT_ACTION_POOP = "com.lanvavik.pp.POOP";

    /**
     * All state is static: one notification per process, tied to the channel given to the latest
     * showNotificaiton. Listeners use this context after that call returns.
     */
    private static Context mContext;
    /**
     * The update methods do nothing unless this is true, because mNotification and mContext are
     * set only in showNotificaiton.
     */
    private static boolean mNotificationShown = false;
    private static Notification mNotification;
    /**
     * The same listener instances are kept so that hideNotification can remove exactly what was
     * added.
     */
    private static ValueEventListener mCurrentTrackListener = new CurrentTrackListener();
    private static ValueEventListener mVotingEnabledListener = new VotingEnabledListener();
    private static Firebase mCurrentTrackFirebase;
    private static Firebase mVotingEnabledFirebase;
    private static NotificationEventReceiver mBroadcastReceiver;

    private static String mChannelId;
    /**
     * False until the voting node reports a value.
     */
    private static boolean mVotingEnabled;
    private static boolean mHaveVoted;


    /**
     * Update the album art shown in the notification.
     * @param albumart Album art to show (or set to null for the placeholder)
     */
    private static void updateAlbumArt(Bitmap albumart) {
        if (mNotificationShown) {
            mNotification.contentView.setImageViewBitmap(R.id.notification_imageview_albumart, albumart);
            // bigContentView exists only from Jelly Bean on, where showNotificaiton creates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setImageViewBitmap(R.id.notification_imageview_albumart, albumart);
            }
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Calling notify again with the same id pushes the changed views.
            nm.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Update elements in the notification with text information
     * @param artistName
     * @param trackName
     */
    private static void updateArtistAndTrack(String artistName, String trackName) {
        if (mNotificationShown) {
            // A null artist clears the artist line instead of formatting it.
            if (artistName != null) {
                mNotification.contentView.setTextViewText(R.id.notification_textview_artist,
                        mContext.getString(R.string.artist_title, artistName));
            } else {
                mNotification.contentView.setTextViewText(R.id.notification_textview_artist, "");
            }
            mNotification.contentView.setTextViewText(R.id.notification_textview_songtitle, trackName);
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Update the view depending on if we're allowed to vote and have voted already
     */
    private static void updateVotingEnabled() {
        if (mNotificationShown) {
            int visibility;
            // The buttons show only while voting is enabled and the user has not voted on the
            // current track. Otherwise they are GONE and take no space.
            if (!mHaveVoted && mVotingEnabled) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            mNotification.contentView.setViewVisibility(R.id.notification_button_poop, visibility);
            mNotification.contentView.setViewVisibility(R.id.notification_button_pump, visibility);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setViewVisibility(R.id.notification_button_pump, visibility);
                mNotification.bigContentView.setViewVisibility(R.id.notification_button_poop, visibility);
            }
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Show the notification on the status bar. Should only be shown when in a party
     * @param context Context to use to generate notification
     * @param channelId The firebase ID of the channel we're currently listening to,
     *                  required for updating images as the song changes
     */
    public static void showNotificaiton(Context context, String channelId) {
        // A notification already shown drops its receiver and listeners first, so only the new
        // channel's remain.
        hideNotification(context);
        mContext = context;
        mChannelId = channelId;
        // Set before the listeners are attached, so their first callbacks already update the
        // notification.
        mNotificationShown = true;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_statusbar);
        RemoteViews content = new RemoteViews(context.getPackageName(), R.layout.notification_small);

        Intent goToAppIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required when starting an activity from outside one. Action and category
        // match a launcher start.
        goToAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        goToAppIntent.setAction(Intent.ACTION_MAIN);
        goToAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, goToAppIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setContent(content);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MAX);

        // Both intents use request code 0. They differ by action, so they stay distinct
        // PendingIntents.
        PendingIntent pumpIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_PUMP), 0);
        PendingIntent poopIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_POOP), 0);
        content.setOnClickPendingIntent(R.id.notification_button_poop, poopIntent);
        content.setOnClickPendingIntent(R.id.notification_button_pump, pumpIntent);
        // Click intents must be set on the content before build. The large view gets the same
        // intents below.
        mNotification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification.bigContentView = new RemoteViews(context.getPackageName(), R.layout.notification_large);
            mNotification.bigContentView.setOnClickPendingIntent(R.id.notification_button_poop, poopIntent);
            mNotification.bigContentView.setOnClickPendingIntent(R.id.notification_button_pump, pumpIntent);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, mNotification);

        // Catch broadcast messages for voting
        if (mBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_POOP);
            intentFilter.addAction(INTENT_ACTION_PUMP);
            mBroadcastReceiver = new NotificationEventReceiver(mChannelId);
            context.registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Keep the album art updated with what's playing
        mCurrentTrackFirebase = FirebaseUtils.getFirebase("current_track/" + channelId);
        mCurrentTrackFirebase.addValueEventListener(mCurrentTrackListener);

        // Keep the voting enabled up with what we should be allowed to enable/disable
        mVotingEnabledFirebase = FirebaseUtils.getFirebase("voting/" + mChannelId);
        mVotingEnabledFirebase.addValueEventListener(mVotingEnabledListener);
    }

    /**
     * Hide the notification from the user's view. Probably when we leave a party
     * @param context Context to use when hiding the notification
     */
    public static void hideNotification(Context context) {
        // Hide the notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel runs even when nothing is marked shown, so a leftover notification with this id
        // is also cleared.
        nm.cancel(NOTIFICATION_ID);

        if (mNotificationShown) {
            mNotificationShown = false;

            // Disable broadcast receiver
            if (mBroadcastReceiver != null) {
                context.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            // Disable Firebase updaters for album art and making sure voting is OK
            if (mCurrentTrackFirebase != null) {
                mCurrentTrackFirebase.removeEventListener(mCurrentTrackListener);
            }
            if (mVotingEnabledFirebase != null) {
                mVotingEnabledFirebase.removeEventListener(mVotingEnabledListener);
            }
        }
    }

    /**
     * Returns if we're currently showing the notification or not
     * @return If we're currently showing the notification or not
     */
    public static boolean showingNotification() {
        return mNotificationShown;
    }

    /**
     * Update Firebase with a vote for the current track
     * @param channelId The id of the channel to vote for
     * @param pump True if the user would like to pump the track, false if they'd like to poop
     */
    private static void vote(String channelId, boolean pump) {
        // The vote is keyed by user id, so voting again overwrites the earlier vote. true means
        // pump and false means poop.
        Firebase fb = FirebaseUtils.getFirebase("current_track/" + channelId + "/votes/" + FirebaseUtils.getUserId());
        fb.setValue(pump, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    System.out.println("Got error: " + firebaseError.getMessage());
                }
            }
        });
    }

    /**
     * Broadcast even receiver for actions in the notification
     */
    private static class NotificationEventReceiver extends BroadcastReceiver {
        /**
         * Captured when the receiver is created.
         */
        private String mCurrentChannelId;

        public NotificationEventReceiver(String channelId) {
            mCurrentChannelId = channelId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NotificationHandler.INTENT_ACTION_POOP.equals(intent.getAction())) {
                vote(mCurrentChannelId, false);
            } else if (NotificationHandler.INTENT_ACTION_PUMP.equals(intent.getAction())) {
                vote(mCurrentChannelId, true);
            }
        }
    }

    /**
     * Listener to update the notification with whether voting is enabled
     */
    private static class VotingEnabledListener extends PPValueEventListener {
        @Override
        public void onDataChange(DataSnapshot data) {
            if (data.getValue() != null) {
                // Assumes a boolean node. A null value keeps the previous setting.
                mVotingEnabled = (Boolean) data.getValue();
            }

            updateVotingEnabled();
        }
    }

    /**
     * Listener to update the notification with the track update
     */
    private static class CurrentTrackListener extends PPValueEventListener {
        @Override
        public void onDataChange(final DataSnapshot track) {
            // An empty node means nothing is playing: placeholder art, an empty artist and a
            // status line.
            if (track.getValue() == null) {
                updateAlbumArt(null);
                updateArtistAndTrack(null, mContext.getString(R.string.status_nothing_playing));
                updateVotingEnabled();
            } else {
                // The uri has the form "spotify:track:<id>". The prefix is stripped for the
                // lookup, which runs on a new thread because it does network I/O.
                final String trackUri = (String)track.child("uri").getValue();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TrackInfo ti = SpotifyUtils.getTrackInfo(mContext, trackUri.replace("spotify:track:", ""));
                            updateArtistAndTrack(ti.getArtist(), ti.getSongTitle());

                            // Disable voting if we have already voted on this song
                            DataSnapshot votes = track.child("votes");
                            Iterator<DataSnapshot> votesIter = votes.getChildren().iterator();
                            String user = FirebaseUtils.getUserId();
                            // Reset for each track update, so voting comes back unless the user's
                            // id is among the vote keys.
                            mHaveVoted = false;
                            while (votesIter.hasNext()) {
                                if (votesIter.next().getKey().equals(user)) {
                                    mHaveVoted = true;
                                    break;
                                }
                            }
                            updateVotingEnabled();

                            // Art is fetched last. If it fails, the text and voting updates
                            // already made still stand.
                            InputStream stream = new URL(ti.getAlbumArtUriMedium()).openStream();
                            Bitmap albumart = BitmapFactory.decodeStream(stream);
                            stream.close();
                            updateAlbumArt(albumart);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
