package com.lanvavik.pp.firebase;

import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

/**
 * Wrapper class for handling Firebase value events to prevent having to handle
 * the error exception case for each one
 */
public abstract class PPValueEventListener implements ValueEventListener {

    /**
     * Since this class handles what to do on cancellation, there's no
     * need for the user to implement it. Just a simple message is printed.
     * @param firebaseError
     */
    @Override
    public void onCancelled(FirebaseError firebaseError) {
        // Cancellation is only logged, so subclasses implement just onDataChange.
        System.out.println("Firebase error");
        System.out.println(firebaseError.getMessage());
    }
}
