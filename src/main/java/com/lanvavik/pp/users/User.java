package com.lanvavik.pp.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.lanvavik.pp.R;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Represents a user. Responsible for getting profile data.
 *
 * Thumbnails are also obtained here and cached.
 */
public class User {
    /**
     * Written by the profile callback; stays false until the profile data has arrived.
     */
    private String  mName;
    private String  mDisplayName;
    private String  mImageUrl;
    private Bitmap  mThumbnail;
    private boolean mPopulated = false;
    private int     mThumbDiameter;

    /**
     * Create a user
     * @param name The name of the user
     */
    public User(String name) {
        mName = name;
    }

    /**
     * Get the name of the user.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the URL for the user's image. Does not download the image.
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Get the display name.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Get the user's profile image. Will download it if needed.
     * Might be expensive. Synchronized, so the fetch that getData starts and a voter's call made
     * meanwhile download the image once, and the later call gets the cached copy.
     */
    public synchronized Bitmap getThumbnail() {
        Bitmap bitmap = null;
        // Returns null until the profile has arrived, because the image URL is unknown before
        // then.
        if (mPopulated) {
            // After the first successful download the scaled copy is reused and nothing is fetched
            // again.
            if (mThumbnail != null) {
                bitmap = mThumbnail;
            } else if (mImageUrl != null) {
                try {
                    // This is a blocking network read, so it must run off the main thread.
                    InputStream        stream   = new URL(mImageUrl).openConnection().getInputStream();
                    Bitmap             raw      = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // Data that is no image decodes to null and leaves the user without a
                    // thumbnail.
                    if (raw != null) {
                        // Scaled to a square whose side comes from getData.
                        mThumbnail = Bitmap.createScaledBitmap(raw,
                                mThumbDiameter,
                                mThumbDiameter,
                                true);
                        // Only the scaled copy is kept, so the full-size decode is freed straight
                        // away. An image already at that size comes back as the scaled copy itself.
                        if (raw != mThumbnail) {
                            raw.recycle();
                        }
                        bitmap = mThumbnail;
                    }
                }catch (IOException e){
                    // If we can't get the thumbnail, moving on. It's not that
                    // important.
                }
            }
        }
        return bitmap;
    }

    /**
     * Has the user been able to pull the remaining info?
     */
    public boolean isPopulated() {
        return mPopulated;
    }

    /**
     * Request the user's profile data (display name and image URL).
     * The user is marked as populated once the data arrives.
     */
    protected void getData(Context context) {
        // Read before the request so the size is set by the time the user counts as populated.
        mThumbDiameter = context.getResources()
                                .getDimensionPixelSize(R.dimen.voter_thumb_diameter);
        Firebase user = FirebaseUtils.getFirebase("profiles/" + mName);
        user.addListenerForSingleValueEvent(new PPValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mDisplayName = (String) dataSnapshot.child("name").getValue();
                mImageUrl = (String) dataSnapshot.child("profile_picture").getValue();

                // Set last, so name and URL are stored before the user counts as populated. A
                // missing child leaves its field null.
                mPopulated = true;
                // The thumbnail needs the URL, so it is fetched once the URL is known, off the
                // main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getThumbnail();
                    }
                }).start();
            }
        });
    }

    // Do not change this simple check. This is needed for Vector.indexOf to work
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if(object != null && object instanceof User) {
            // Users are equal when their names match. Null or a non-User object gives false.
            result = ((User) object).getName().equals(mName);
        }
        return result;
    }
}
