/*
 * Receives player notifications: playback events as a type code plus PlayerState, and errors as a
 * code plus message.
 */
package com.spotify.sdk.android.playback;

import com.spotify.jni.annotations.UsedByNativeCode;

interface NativePlayerNotificationCallback {
    @UsedByNativeCode
    void onPlaybackEvent(int eventTypeCode, final PlayerState initialPlayerState);

    @UsedByNativeCode
    void onPlaybackError(int errorCode, String message);
}
