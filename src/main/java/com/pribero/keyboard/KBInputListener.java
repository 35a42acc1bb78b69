package com.pribero.keyboard;

import android.text.TextWatcher;

/**
 * Defines a simple class list for interacting with the text watcher class.
 * 
 * @hide
 */
public interface KBInputListener extends TextWatcher {

	/**
	 * Triggered if the edit text done event is triggered.
	 * 
	 * @param wasActionButtonPressed
	 */
	void onTextCompleted(final boolean wasActionButtonPressed);
}
