/*
 * The base activity and fragment call createPresenter at each lifecycle step to reach the view's
 * presenter.
 */
package com.lanvavik.pp.base;

public interface BaseView {
	BasePresenter createPresenter();

}
