/*
 * Ties a presenter to the activity's foreground time: onResume calls its onAttach and onPause
 * calls its onDetach, both through createPresenter.
 */
package com.lanvavik.pp.base;

import android.app.Activity;

public abstract class BaseActivity extends Activity implements BaseView {
	@Override
	protected void onPause() {
		super.onPause();
		createPresenter().onDetach();
	}

	@Override
	protected void onResume() {
		super.onResume();
		createPresenter().onAttach();
	}
}
