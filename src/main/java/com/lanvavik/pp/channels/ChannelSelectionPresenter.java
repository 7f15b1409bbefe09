/*
 * Relays channel lists from the shared ChannelRepository to a view: onAttach subscribes this
 * presenter, the repository's callbacks pass private and public lists and subscription failures to
 * the View, and onDetach unsubscribes.
 */
package com.lanvavik.pp.channels;

import com.lanvavik.pp.base.BasePresenter;

import java.util.ArrayList;

public class ChannelSelectionPresenter implements ChannelRepository.Subscriber, BasePresenter {

    public interface View {

        void updatePrivateChannels(ArrayList<Channel> newChannels);

        void updatePublicChannels(ArrayList<Channel> newChannels);

        void onFirebaseDisconnect();
    }

    private View mView;

    public ChannelSelectionPresenter(View v) {
        mView = v;
    }

    @Override
    public void onPrivateChannelsRefreshed(ArrayList<Channel> newChannels) {
        mView.updatePrivateChannels(newChannels);
    }

    @Override
    public void onPublicChannelsRefreshed(ArrayList<Channel> newChannels) {
        mView.updatePublicChannels(newChannels);
    }

    @Override
    public void onSubscriptionFailed() {
        // A failed subscription reaches the view as a Firebase disconnect.
        mView.onFirebaseDisconnect();
    }

    @Override
    public void onAttach() {
        ChannelRepository.getInstance().subscribe(this);
    }

    @Override
    public void onDetach() {
        // unsubscribe takes no argument, so calls to onAttach and onDetach should stay paired.
        ChannelRepository.getInstance().unsubscribe();
    }
}
