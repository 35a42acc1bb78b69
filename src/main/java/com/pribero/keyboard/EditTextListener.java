package com.pribero.keyboard;

import android.text.Editable;

/**
 * Text watcher of the edit box: passes every text change and the done or back completion on to
 * the Android keyboard.
 * 
 * @hide
 */
public class EditTextListener implements KBInputListener {

	// Android keyboard reference
	private AndroidKeyboard m_pAndroidKeyboard = null;

	/**
	 * Set the keyboard that gets the updates.
	 * 
	 * @param pAndroidKeyboard
	 *            Android keyboard reference
	 */
	public void Initialize(AndroidKeyboard pAndroidKeyboard) {

		// Until this is set, text changes and completions are dropped.
		m_pAndroidKeyboard = pAndroidKeyboard;
	}

	/**
	 * Left empty on purpose: afterTextChanged alone reports each change.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		if (m_pAndroidKeyboard != null) {
			// Hands over the whole current text, not only the part that changed.
			m_pAndroidKeyboard.OnTextChanged(s.toString());
		}
	}

	@Override
	public void onTextCompleted(final boolean wasActionButtonPressed) {

		if (m_pAndroidKeyboard != null) {
			m_pAndroidKeyboard.OnTextComplete(wasActionButtonPressed);
		}
	}
}
