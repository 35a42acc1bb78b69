package com.pribero.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

/**
 * Bridge between the game and an Android EditText. Open, SetActive and SetMaxTextLen post their
 * work to the UI thread and block the caller on a semaphore until it finishes, so they must never
 * be called from the UI thread itself or the caller waits forever.
 */
public class AndroidKeyboard {

	/**
	 * Set by Initialize. All state is static, so every instance shares one edit box, one layout
	 * and one result.
	 */
	private static AndroidKeyboard m_pInstance = null;
	private static CustomEditText m_pEditText = null;
	private static FrameLayout m_pLayout = null;
	private static UpdateEditLayout m_pUpdateEditLayout = new UpdateEditLayout();
	// Text Members
	private static String m_szInitialText = "";
	private static volatile String m_szLastText = "";
	// Result Members
	private static volatile boolean m_bIsDone = false;
	private static volatile boolean m_bWasCanceled = false;
	// Booleans
	private static boolean m_bHideInput = false;
	private static boolean m_bOpenResult = false;

	/**
	 * Period in milliseconds of the layout refresh started by SetActive(true); zero or negative
	 * disables the refresh.
	 */
	private static long m_nUpdateTick = 200;

	// Keyboard types as passed in from Unity
	private final int TYPE_DEFAULT = 0;
	private final int TYPE_ASCII_CAPABLE = 1;
	private final int TYPE_NUMBER_AND_PUNCTUATION = 2;
	private final int TYPE_URL = 3;
	private final int TYPE_NUMBER_PAD = 4;
	private final int TYPE_PHONE_PAD = 5;
	private final int TYPE_NAME_PHONE_PAD = 6;
	private final int TYPE_EMAIL_ADDRESS = 7;

	public final void Initialize() {
		m_pInstance = this;
	}

	/**
	 * Returns true only if the UI-thread setup ran without throwing. The view objects are created
	 * once and reused on later calls.
	 */
	public final boolean Open(final String szText, final int nKeyboardType, final boolean bAutoCorrection, final boolean bMultiline, final boolean bSecure, final boolean bAlert, final String szHintText, final boolean bHideInput) {

		// Starts with zero permits so acquire blocks until the UI runnable releases it, whether
		// setup succeeded or threw.
		final Semaphore pMutex = new Semaphore(0);

		// Set the initial string before we do anything
		m_szInitialText = szText;
		// Set initial and last text and clear done and cancel markers
		m_szLastText = "";
		m_bIsDone = false;
		m_bWasCanceled = false;
		m_bHideInput = bHideInput;
		// Clear the return parameter
		m_bOpenResult = false;

		// Result flags are reset before this is posted, so IsDone and WasCanceled read false while
		// the box is open.
		Runnable pOpenThread = new Runnable() {
			public void run() {
				try {
					// Create the layout if it doesn't exist
					if (m_pLayout == null) {
						m_pLayout = new FrameLayout(UnityPlayer.currentActivity);
						if (m_pLayout != null) {
							// Added to the activity content once; later Opens reuse it and only
							// toggle visibility.
							UnityPlayer.currentActivity.addContentView(m_pLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

							// Allow the layout to take focus
							m_pLayout.setFocusableInTouchMode(true);
							m_pLayout.setFocusable(true);
						}
					}

					// Create the editable text field if it doesn't exist
					if (m_pEditText == null) {
						m_pEditText = new CustomEditText(UnityPlayer.currentActivity);
						m_pEditText.setFocusableInTouchMode(true);
						m_pEditText.setFocusable(true);
						// The layout must exist before this; if creating it failed, this throws
						// and Open returns false.
						m_pLayout.addView(m_pEditText);
						FrameLayout.LayoutParams pLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						pLayoutParams.setMargins(10, 10, 10, 10);
						pLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						m_pEditText.setLayoutParams(pLayoutParams);
						// Uses m_pInstance, so Initialize must have been called first or the
						// listener is created with a null keyboard.
						m_pEditText.AddListener(m_pInstance);
					}

					// Multiline flag for key event
					if (bMultiline == true) {
						// Remove the IME_FLAG_NO_EXTRACT_UI flag
						int nIMEOptions = m_pEditText.getImeOptions() & (~EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						m_pEditText.setImeOptions(nIMEOptions);
						m_pEditText.setSingleLine(false);
					} else {
						// Add the IME_FLAG_NO_EXTRACT_UI flag
						int nIMEOptions = m_pEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
						m_pEditText.setImeOptions(nIMEOptions);
						m_pEditText.setSingleLine(true);
					}

					// TYPE_NULL is zero, so OR-ing it in the non-secure branch below leaves the
					// value unchanged.
					int nKBType = EditorInfo.TYPE_NULL;
					// Android Keyboard Type
					switch (nKeyboardType) {
					case TYPE_NUMBER_PAD:
						nKBType |= EditorInfo.TYPE_CLASS_NUMBER;
						break;
					case TYPE_PHONE_PAD:
						nKBType |= EditorInfo.TYPE_CLASS_PHONE;
						break;
					case TYPE_EMAIL_ADDRESS:
						nKBType |= EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
						break;
					case TYPE_NUMBER_AND_PUNCTUATION:
						nKBType |= (EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
						break;
					case TYPE_URL:
						nKBType |= EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI;
						break;
					case TYPE_DEFAULT:
					// Unknown type codes fall through to plain text as well.
					case TYPE_ASCII_CAPABLE:
					case TYPE_NAME_PHONE_PAD:
					default:
						nKBType |= EditorInfo.TYPE_CLASS_TEXT;

						// Autocorrect Flag
						if (bAutoCorrection == true) {
							nKBType |= EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
						}

						// Secure Flag
						if (bSecure == false) {
							nKBType |= EditorInfo.TYPE_NULL;
						} else {
							nKBType |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;

							// Mask the password text on single line input
							if (bMultiline == false) {
								// The password transformation is set here but never cleared, so a
								// later non-secure Open on the same reused view still shows masked
								// text.
								m_pEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
						}
						break;
					}
					// setInputType makes the box single-line unless the type carries this flag
					if (bMultiline == true) {
						nKBType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
					}

					m_pEditText.setEnabled(true);
					m_pLayout.setEnabled(true);
					m_pLayout.setVisibility(View.VISIBLE);
					// Hide edit text?
					if (m_bHideInput == false) {
						m_pEditText.setVisibility(View.VISIBLE);
					} else {
						m_pEditText.setVisibility(View.GONE);
					}
					m_pLayout.requestFocus();
					m_pEditText.requestFocus();
					m_pEditText.setInputType(nKBType);
					m_pEditText.setTextColor(Color.BLACK);
					m_pEditText.setBackgroundColor(Color.WHITE);

					// The soft keyboard is forced up only when no unhidden QWERTY hardware
					// keyboard is attached.
					if (IsHWKeyboardPresent() == false) {
						InputMethodManager pInputMethodManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						pInputMethodManager.showSoftInput(m_pEditText, InputMethodManager.SHOW_FORCED);
					}

					// Set the hint text
					m_pEditText.setHint(szHintText);

					// Set the text
					SetText(szText);

					// Puts the cursor after the initial text.
					m_pEditText.setSelection(m_pEditText.length());

					m_bOpenResult = true;

				} catch (Exception e) {
					m_bOpenResult = false;
				}

				// Unblock waiting thread
				pMutex.release();
			}
		};

		// Run the keyboard code on the main UI thread
		UnityPlayer.currentActivity.runOnUiThread(pOpenThread);

		// Wait until the keyboard has been opened before continuing to run game
		try {
			pMutex.acquire();
		} catch (InterruptedException e) {
			// An interrupt reports failure even if the UI runnable later succeeds.
			m_bOpenResult = false;
		}

		// Return result
		return m_bOpenResult;
	}

	/**
	 * Blocks until the UI work finishes, then starts or stops the layout refresh timer from the
	 * calling thread.
	 */
	public final void SetActive(final boolean bActive) {

		final Semaphore pMutex = new Semaphore(0);

		Runnable pActiveThread = new Runnable() {
			public void run() {
				try {
					if ((m_pEditText != null) && (m_pLayout != null)) {
						m_pEditText.setEnabled(bActive);
						m_pLayout.setEnabled(bActive);

						if (bActive == true) {
							// Show the layout
							m_pLayout.setVisibility(View.VISIBLE);
							// Hide or Show the text box?
							if (m_bHideInput == false) {
								m_pEditText.setVisibility(View.VISIBLE);
							} else {
								m_pEditText.setVisibility(View.GONE);
							}
							m_pLayout.requestFocus();
							m_pEditText.requestFocus();
							m_pEditText.setSelection(m_pEditText.length());
							// Show input
							if (IsHWKeyboardPresent() == false) {
								InputMethodManager pInputMethodManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								pInputMethodManager.showSoftInput(m_pEditText, InputMethodManager.SHOW_FORCED);
							}
						} else {
							InputMethodManager pInputMethodManager = (InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden before focus is cleared because the window
							// token is taken from the edit text.
							pInputMethodManager.hideSoftInputFromWindow(m_pEditText.getWindowToken(), 0);
							m_pEditText.clearFocus();
							m_pLayout.clearFocus();
							// Hide both the layout and the text box
							m_pLayout.setVisibility(View.GONE);
							m_pEditText.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {

				}

				// Unblock waiting thread
				pMutex.release();
			}
		};

		// Run code on the main UI thread
		UnityPlayer.currentActivity.runOnUiThread(pActiveThread);

		try {
			pMutex.acquire();
		} catch (InterruptedException e) {
		}
		
		// Check the update tick
		if ((bActive == true) && (0 < m_nUpdateTick))
		{
			// Start does nothing if a timer is already running, so a new tick value only takes
			// effect after a Stop.
			m_pUpdateEditLayout.Start(m_pEditText, m_nUpdateTick);
		}
		else
		{
			m_pUpdateEditLayout.Stop();
		}		
	}

	/**
	 * A length of zero or less means no limit (Integer.MAX_VALUE). An existing LengthFilter is
	 * replaced; otherwise one is appended to the current filters.
	 */
	public final void SetMaxTextLen(final int nMaxTextLen) {

		final Semaphore pMutex = new Semaphore(0);

		Runnable pMaxTextLenThread = new Runnable() {
			public void run() {
				try {
					if (m_pEditText != null) {
						int nNewTextLen = nMaxTextLen;
						if (nNewTextLen <= 0) {
							nNewTextLen = Integer.MAX_VALUE;

						}
						// First check to see that we have filters and if we do see if any of them are length filters
						InputFilter[] pCurrFilters = m_pEditText.getFilters();
						if (pCurrFilters != null && pCurrFilters.length > 0) {
							boolean bSet = false;
							for (int i = 0; i < pCurrFilters.length; i++) {
								InputFilter pCurrFilter = pCurrFilters[i];
								if (pCurrFilter instanceof InputFilter.LengthFilter) {
									// Replaces the element, then hands the array back with
									// setFilters so the edit text applies it.
									pCurrFilters[i] = new InputFilter.LengthFilter(nNewTextLen);
									m_pEditText.setFilters(pCurrFilters);
									bSet = true;
									break;
								}
							}
							// Current length filter not available make a new one and extend filter list
							if (bSet == false) {
								InputFilter[] pNewFilters = new InputFilter[pCurrFilters.length + 1];
								System.arraycopy(pCurrFilters, 0, pNewFilters, 0, pCurrFilters.length);
								pNewFilters[pCurrFilters.length] = new InputFilter.LengthFilter(nNewTextLen);
								m_pEditText.setFilters(pNewFilters);
							}
						} else {
							// Let's make a new filter and add it to the EditText
							m_pEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nNewTextLen) });
						}
					}
				} catch (Exception e) {

				}

				// Unblock waiting thread
				pMutex.release();
			}
		};

		// Run code on the main UI thread
		UnityPlayer.currentActivity.runOnUiThread(pMaxTextLenThread);

		try {
			pMutex.acquire();
		} catch (InterruptedException e) {
		}
	}

	public final void SetUpdateTick(final int nMS)
	{
		m_nUpdateTick = nMS;
	}
	
	public final boolean IsHWKeyboardPresent() {

		Configuration pConfiguration = UnityPlayer.currentActivity.getResources().getConfiguration();

		// True only for a QWERTY keyboard that is not hidden, such as an open slide-out keyboard.
		return ((Configuration.KEYBOARD_QWERTY == pConfiguration.keyboard) && (Configuration.HARDKEYBOARDHIDDEN_NO == pConfiguration.hardKeyboardHidden));
	}

	public final boolean IsDone() {

		return m_bIsDone;
	}

	public final boolean WasCanceled() {

		return m_bWasCanceled;
	}

	public final String GetText() {

		return m_szLastText;
	}

	/**
	 * Does nothing until Open has created the edit text.
	 */
	public final void SetText(String szText) {

		if (m_pEditText != null) {

			// Set last text
			m_szLastText = szText;

			// Set edittext view
			m_pEditText.setText(szText);
		}
	}

	public final void SetStroke(boolean bEnable, int nWidth, int nColor) {

		if (m_pEditText != null) {
			m_pEditText.SetStroke(bEnable, nWidth, nColor);
		}
	}

	public final void OnTextChanged(String szText) {

		// Set the last text from the edit view
		m_szLastText = szText;
	}

	/**
	 * Called by the view listener on the UI thread. On cancel the text returned by GetText reverts
	 * to the text passed to Open.
	 */
	public final void OnTextComplete(boolean wasActionButtonPressed) {

		// Set done to true
		m_bIsDone = true;
		// If wasActionButtonPressed is true they didn't cancel the edit
		m_bWasCanceled = !wasActionButtonPressed;

		// If we canceled, reset the string to the initial value
		if (m_bWasCanceled == true) {

			m_szLastText = m_szInitialText;
		}

		// Always hide the edit box
		SetActive(false);
	}
};
