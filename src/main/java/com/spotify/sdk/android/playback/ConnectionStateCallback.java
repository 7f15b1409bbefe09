package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

/**
 * Callback interface to handle events after a playback client has been initialized.
 */
public interface ConnectionStateCallback {
    /**
     * Called on successful login.
     */
    @UsedByNativeCode
    void onLoggedIn();

    /**
     * Called on successful log off.
     */
    @UsedByNativeCode
    void onLoggedOut();

    /**
     * Called if connection to Spotify service fails upon login.
     *
     * @param error The occured {@link Throwable}.
     */
    @UsedByNativeCode
    void onLoginFailed(Throwable error);

    /**
     * Called when a temporary connection error occurs.
     */
    @UsedByNativeCode
    void onTemporaryError();

    /**
     * Called on a non-specific connection message.
     *
     * @param message The connection message.
     */
    @UsedByNativeCode
    void onConnectionMessage(String message);
}
