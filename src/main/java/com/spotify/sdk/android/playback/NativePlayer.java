/*
 * Declares the player operations: setup from a Config, login with an access token, playback and
 * queue control, and registration of callbacks for connection state, audio samples, audio flushes
 * and playback notifications. Most control calls declare NativeSpotifyException, while logout,
 * getPlayerState, destroy, pumpEvents, refreshCache and the callback setters declare none.
 */
package com.spotify.sdk.android.playback;

interface NativePlayer {

    void initialize(Config playerConfiguration) throws NativeSpotifyException;

    void login(String accessToken) throws NativeSpotifyException;

    void logout();

    void playTrackList(String[] trackUris) throws NativeSpotifyException;

    /**
     * Overload that also takes the index of the track to start with and a start offset in
     * milliseconds.
     */
    void playTrackList(String[] trackUris, int startWithTrackIndex, int positionMs) throws NativeSpotifyException;

    void playUri(String uri) throws NativeSpotifyException;

    void playUri(String uri, int startWithIndex, int positionMs) throws NativeSpotifyException;

    PlayerState getPlayerState();

    void pause() throws NativeSpotifyException;

    void resume() throws NativeSpotifyException;

    void seekToPosition(int position) throws NativeSpotifyException;

    void skipToNext() throws NativeSpotifyException;

    void skipToPrevious() throws NativeSpotifyException;

    void queue(String trackUri) throws NativeSpotifyException;

    void clearQueue() throws NativeSpotifyException;

    void setShuffle(boolean shuffle) throws NativeSpotifyException;

    void setRepeat(boolean repeat) throws NativeSpotifyException;

    void setConnectivityStatus(int connectivityStatus);

    void setPlaybackBitrate(PlaybackBitrate playbackBitrate) throws NativeSpotifyException;

    void destroy();

    void pumpEvents();

    void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback);

    void registerAudioDeliveredCallback(AudioDeliveredCallback audioDeliveredCallback);

    void registerAudioFlushCallback(AudioFlushCallback audioFlushCallback);

    void setPlayerNotificationCallback(NativePlayerNotificationCallback nativePlayerNotificationCallback);

    void refreshCache();

    /**
     * Has the same parameters and int return as AudioController.onAudioDataDelivered: a sample
     * buffer with its sample count, rate in hertz and channel count.
     */
    interface AudioDeliveredCallback {
        int onAudioDelivered(short[] audioSamples, int numSamples, int sampleRateHz, int channels);
    }

    interface AudioFlushCallback {
        void onAudioFlush();
    }
}
