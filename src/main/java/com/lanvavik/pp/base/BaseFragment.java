/*
 * Calls the presenter's onAttach when the fragment attaches to an activity and its onDetach when
 * the fragment detaches, getting the presenter from createPresenter each time.
 */
package com.lanvavik.pp.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment implements BaseView {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		createPresenter().onAttach();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		createPresenter().onDetach();
	}
}
