package com.spotify.sdk.android.playback;

/**
 * An audio controller that can be "hooked" into the playback system to drive playback.
 *
 */
public interface AudioController {
    void start();

    /**
     * Same signature as NativePlayer.AudioDeliveredCallback.onAudioDelivered, so a delivery can be
     * forwarded unchanged.
     */
    int onAudioDataDelivered(short[] audioSamples, int numSamples, int sampleRateHz, int channels);
    void onAudioFlush();
    void onAudioPaused();
    void onAudioResumed();

    void stop();
}
