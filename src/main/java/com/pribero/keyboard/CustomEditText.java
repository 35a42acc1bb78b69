package com.pribero.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Custom class for control over the edit text view. Enables the text edit
 * keyboard to appear if a hardware keyboard (Game pad etc.) is present and
 * handles the IME done event. Also used to draw a border around the edit text
 * box if stroke ( outline ) is enabled.
 * 
 * @hide
 */
public class CustomEditText extends EditText implements OnEditorActionListener {

	/**
	 * Draw a stroke only after SetStroke enables it.
	 */
	private boolean m_bEnableStroke = false; // Do we want a border around our
												// edit text box
	private int m_nStrokeWidth = 5; // Default stroke width
	private int m_nStrokeColor = Color.GREEN; // Default stroke color
	private EditTextListener m_pListener = null;

	/**
	 * Public constructor.
	 * 
	 * @param context
	 *            Context
	 */
	public CustomEditText(Context context) {
		super(context);

		// Set our listener for text input
		setOnEditorActionListener(this);
	}

	/**
	 * Adds a listener so we can get updates on text entry.
	 * 
	 * @param pAndroidKeyboard
	 *            Android keyboard reference
	 */
	public void AddListener(AndroidKeyboard pAndroidKeyboard) {

		// Create the listener
		if (m_pListener == null) {

			// The listener is created once, but addTextChangedListener runs on every call, so
			// calling AddListener again registers the same watcher twice.
			m_pListener = new EditTextListener();
			m_pListener.Initialize(pAndroidKeyboard);
		}

		// Add the listener to the view
		addTextChangedListener(m_pListener);
	}

	/**
	 * Set whether or not we should enable stroke, width and color.
	 * 
	 * @param bEnable
	 *            Enable the stroke
	 * @param nWidth
	 *            Stroke width
	 * @param nColor
	 *            Stroke color
	 */
	public void SetStroke(boolean bEnable, int nWidth, int nColor) {

		// Set the values
		m_bEnableStroke = bEnable;
		m_nStrokeWidth = nWidth;
		m_nStrokeColor = nColor;
	}

	/**
	 * Check whether this view is a text editor.
	 * 
	 * @return Always true
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		// Reports itself as a text editor even when a hardware input device is present, so the IME
		// still attaches.
		return true;
	}

	/**
	 * Gets notification for the onKeyPreIme event. We need this so we can
	 * override the back key and prevent the default from occurring because onKey
	 * gets a different value for KEYCODE_BACK depending on soft input being
	 * active or not active.
	 * 
	 * @param keyCode
	 *            Key event code
	 * @param event
	 *            Key value
	 * @return True - Trap the back key to prevent the default action and false
	 *         to allow the default action.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		boolean bResult = false;
		// Back cancels once, on key down, and both its down and up are consumed, so the system never
		// handles it while this view has focus.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Pass on to the Android Keyboard class (through listener)
			if (m_pListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {

				// If we are cancelling the text input we don't care get the
				// text
				m_pListener.onTextCompleted(false);
			}

			// Success
			bResult = true;

		} else {

			// Let the system handle it (default action)
			bResult = super.onKeyPreIme(keyCode, event);
		}

		return bResult;
	}

	/**
	 * Gets notification for onEditorAction event and passes the done event on
	 * to the listener.
	 * 
	 * @param v
	 *            TextView
	 * @param actionId
	 *            Action identifier
	 * @return Result
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Only IME_ACTION_DONE completes the input; other actions are consumed and ignored.
		if (actionId == EditorInfo.IME_ACTION_DONE) {

			// Pass on to the Android Keyboard class (through listener)
			if (m_pListener != null) {

				// Done was pressed so let's get the text
				m_pListener.onTextCompleted(true);
			}
		}

		// By returning true we prevent the text entry from aborting if there no
		// text in the box yet
		return true;
	}

	/**
	 * Draw the outline around the edit text view if requested.
	 * 
	 * @param canvas
	 *            Canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Call parent first
		super.onDraw(canvas);

		// If stroke is enabled
		if (m_bEnableStroke == true) {

			// Calculate rectangle
			Rect pRect = new Rect();
			// The drawing rectangle includes the scroll offset, so the border stays in the visible
			// area when the text scrolls.
			getDrawingRect(pRect);

			// Create paint brush
			Paint pPaint = new Paint();
			pPaint.setAntiAlias(false);
			pPaint.setStrokeWidth(m_nStrokeWidth);
			pPaint.setStyle(Style.STROKE);
			pPaint.setColor(m_nStrokeColor);
			canvas.drawRect(pRect, pPaint);
		}
	}
}
