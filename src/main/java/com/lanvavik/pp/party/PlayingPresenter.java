/*
 * Presenter for the playing page; it only stores the view it is given, and its attach and detach
 * hooks do nothing.
 */
package com.lanvavik.pp.party;

import com.lanvavik.pp.base.BasePresenter;

public class PlayingPresenter implements BasePresenter {

    private final View mView;

    public PlayingPresenter(View view) {
        mView = view;
    }

    @Override
    public void onAttach() {

    }

    public interface View {

    }

    @Override
    public void onDetach() {

    }
}
