package com.lanvavik.pp.users;

import android.content.Context;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.lanvavik.pp.firebase.FirebaseUtils;
import com.lanvavik.pp.firebase.PPValueEventListener;

import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps track of a cast of users.
 */
public class Users extends PPValueEventListener {
    private Vector<User> mUsers = new Vector<>();
    private Context      mContext;
    private Firebase     mFirebase;

    /**
     * This is a lasting listener, so the list is rebuilt on every change under this channel.
     */
    public Users(Context context, String channelId) {
        mContext = context;
        mFirebase = FirebaseUtils.getFirebase("connected_users/" + channelId);
        mFirebase.addValueEventListener(this);
    }

    @Override
    public synchronized void onDataChange(DataSnapshot dataSnapshot) {
        // No value means the node is missing, so there are no connected users.
        if (dataSnapshot.getValue() == null) {
            // A new empty list, so a thread still walking the old one is not disturbed.
            mUsers = new Vector<>();
        } else {

            // Generate list of users, preserving users we've already created
            // (They may have loaded their info)
            Vector<User> newUsers = new Vector<User>((int) dataSnapshot.getChildrenCount());

            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
            while (iterator.hasNext()) {
                DataSnapshot usr = iterator.next();
                // The child key is the user name. This User only serves as the lookup key for
                // contains.
                User user = new User(usr.getKey());
                if (mUsers.contains(user)) {
                    // Reusing the existing instance keeps its loaded profile and thumbnail.
                    newUsers.add(mUsers.get(mUsers.indexOf(user)));
                } else {
                    newUsers.add(user);
                }
            }
            // Users missing from the snapshot are dropped here.
            mUsers = newUsers;

            // Users info takes a while to load, so we store those async.
            // Once we have a user, we can do the slower stuff.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the thread runs, so the loop walks whatever list is
                    // current at that time.
                    for (User u : mUsers) {
                        // Unpopulated users are requested again on each change until their data
                        // arrives.
                        if (!u.isPopulated()) {
                            u.getData(mContext);
                            u.getThumbnail();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the tracked user with the given name, or null if there is none.
     */
    public synchronized User getUser(String name) {
        User user = null;
        try {
            user = mUsers.get(mUsers.indexOf(new User(name)));
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Not found: indexOf returned -1
        }
        return user;
    }
}
