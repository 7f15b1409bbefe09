/*
 * Hooks that the base activity and fragment call as their view attaches and detaches.
 */
package com.lanvavik.pp.base;

public interface BasePresenter {
	void onDetach();
	void onAttach();
}
