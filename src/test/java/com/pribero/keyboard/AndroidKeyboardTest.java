/*
 * Robolectric tests for AndroidKeyboard. They drive its Open, SetMaxTextLen, SetActive, SetText
 * and SetStroke calls on the game thread, then read back the CustomEditText it keeps in a static
 * field. Each test first clears the static views and starts a new game, so Initialize never sees a
 * view left by another test. An Open comes before any check on the edit box. Typing is done by
 * appending to the box directly, and results are read through GetText, IsDone and WasCanceled.
 */
package com.pribero.keyboard;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.pelratec.hotrol.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {
	/**
	 * JUnit builds a new test object for each test method, so every test gets its own keyboard
	 * instance.
	 */
	private final AndroidKeyboard keyboard = new AndroidKeyboard();

	@Before
	public void startGame() {
		// A new game process: the keyboard's static views start empty.
		ReflectionHelpers.setStaticField(AndroidKeyboard.class, "m_pEditText", null);
		ReflectionHelpers.setStaticField(AndroidKeyboard.class, "m_pLayout", null);
		// The static fields are cleared before Host.startGame and Initialize run, so neither call
		// sees a view from an earlier test in the same process.
		Host.startGame();
		keyboard.Initialize();
	}

	private CustomEditText edit() {
		// Reads the private static m_pEditText field by reflection on every call, so it always
		// returns the view the keyboard holds at that moment.
		return ReflectionHelpers.getStaticField(AndroidKeyboard.class, "m_pEditText");
	}

	private boolean open(String text, int type, boolean secure) throws Exception {
		// Passes the given text, type code and secure flag, sets the other flags to false and the
		// hint to "name", and returns Open's boolean result from the game thread.
		return onGameThread(() -> keyboard.Open(text, type, false, false, secure, false, "name", false));
	}

	private void type(String more) throws Exception {
		// Appending to the edit box acts as the user typing, so any input filters on the box run
		// on the new text.
		onGameThread(() -> edit().append(more));
	}

	@Test
	public void openShowsTheEditBoxWithTextHintAndInputType() throws Exception {
		// Type code 0 gives plain text, and the cursor lands after the last character, at 5 for
		// "hello".
		assertTrue(open("hello", 0, false));
		CustomEditText edit = edit();
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("hello", edit.getText().toString());
		assertEquals("name", edit.getHint().toString());
		assertEquals(5, edit.getSelectionStart());
		assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());

		// Each Open reuses the same edit box. Type 4 gives a number field and type 7 an email
		// field, while type 0 with secure set gives a password field.
		assertTrue(open("42", 4, false));
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
		assertTrue(open("a@b.c", 7, false));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
		assertTrue(open("pw", 0, true));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
	}

	@Test
	public void multilineOpenHoldsManyLinesAndASingleLineOpenOne() throws Exception {
		// The fourth Open argument turns on multi-line input. Only that flag bit is masked out and
		// checked, since class bits are set alongside it.
		assertTrue(onGameThread(() -> keyboard.Open("Line one", 0, false, true, false, false, "Notes", false)));
		assertEquals(InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit().getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		assertTrue(edit().getMaxLines() > 1);

		// A later single-line Open drops the multi-line flag again and limits the box to one line.
		assertTrue(open("one line", 0, false));
		assertEquals(InputType.TYPE_CLASS_TEXT, edit().getInputType());
		assertEquals(1, edit().getMaxLines());
	}

	@Test
	public void typingUpdatesGetText() throws Exception {
		open("hello", 0, false);
		type(" world");
		assertEquals("hello world", keyboard.GetText());
		// Typing alone does not finish input, so IsDone stays false until done or back is pressed.
		assertFalse(keyboard.IsDone());
	}

	@Test
	public void doneCompletesWithTheTypedText() throws Exception {
		open("hello", 0, false);
		type(" world");
		// Sending IME_ACTION_DONE to the box's own editor-action handler finishes input without
		// cancelling, keeps the typed text and hides the box.
		onGameThread(() -> edit().onEditorAction(edit(), EditorInfo.IME_ACTION_DONE, null));
		assertTrue(keyboard.IsDone());
		assertFalse(keyboard.WasCanceled());
		assertEquals("hello world", keyboard.GetText());
		assertEquals(View.GONE, edit().getVisibility());
	}

	@Test
	public void backCancelsAndRestoresTheText() throws Exception {
		open("hello", 0, false);
		type(" world");
		// Back, caught before the input method sees it, ends input as canceled. GetText then gives
		// the text passed to Open, not the typed text.
		onGameThread(() -> edit().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(keyboard.IsDone());
		assertTrue(keyboard.WasCanceled());
		assertEquals("hello", keyboard.GetText());
	}

	@Test
	public void setMaxTextLenLimitsReplacesAndLifts() throws Exception {
		open("", 0, false);
		onGameThread(() -> keyboard.SetMaxTextLen(5));
		// With a limit of 5, the eight typed letters are cut to "abcde".
		type("abcdefgh");
		assertEquals("abcde", keyboard.GetText());

		// An existing length filter is replaced.
		onGameThread(() -> keyboard.SetMaxTextLen(7));
		// Raising the limit to 7 keeps the five letters and takes only "fg" from "fghij". One
		// filter remains afterwards, so the old length filter was replaced rather than joined by a
		// second one.
		type("fghij");
		assertEquals("abcdefg", keyboard.GetText());
		assertEquals(1, edit().getFilters().length);

		// 0 lifts the limit.
		onGameThread(() -> keyboard.SetMaxTextLen(0));
		// With 0 there is no limit, so all nine letters are added to the seven, giving 16
		// characters.
		type("hijklmnop");
		assertEquals("abcdefghijklmnop", keyboard.GetText());
	}

	@Test
	public void setMaxTextLenAddsALengthFilterBesideOtherFilters() throws Exception {
		open("", 0, false);
		// An all-caps filter set beforehand keeps working beside the length filter: "abcdef"
		// becomes "ABC".
		onGameThread(() -> edit().setFilters(new InputFilter[] { new InputFilter.AllCaps() }));
		onGameThread(() -> keyboard.SetMaxTextLen(3));
		type("abcdef");
		assertEquals("ABC", keyboard.GetText());
	}

	@Test
	public void setActiveSetTextAndSetStroke() throws Exception {
		// Before any Open, SetText leaves GetText unchanged.
		String before = keyboard.GetText();
		keyboard.SetText("before open");
		assertEquals(before, keyboard.GetText());

		open("hello", 0, false);
		onGameThread(() -> keyboard.SetActive(false));
		assertEquals(View.GONE, edit().getVisibility());
		onGameThread(() -> keyboard.SetActive(true));
		assertEquals(View.VISIBLE, edit().getVisibility());
		// The box is hidden again, so the SetText below runs while it is not shown. The new text
		// still reaches both the view and GetText.
		onGameThread(() -> keyboard.SetActive(false));

		onGameThread(() -> keyboard.SetText("replaced"));
		assertEquals("replaced", edit().getText().toString());
		assertEquals("replaced", keyboard.GetText());

		// onDraw outlines the box once the stroke is on.
		CustomEditText edit = edit();
		// The pixel at (1, 30) lies on the box's left edge at mid-height. It is white when drawn
		// without a stroke and red once a 4-pixel red stroke is set.
		Bitmap plain = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
		onGameThread(() -> {
			edit.setVisibility(View.VISIBLE);
			edit.layout(0, 0, 200, 60);
			edit.draw(new Canvas(plain));
		});
		assertEquals(Color.WHITE, plain.getPixel(1, 30));
		// SetStroke is called directly here, not through onGameThread, and the next draw already
		// shows it.
		keyboard.SetStroke(true, 4, Color.RED);
		Bitmap stroked = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
		onGameThread(() -> edit.draw(new Canvas(stroked)));
		assertEquals(Color.RED, stroked.getPixel(1, 30));
	}
}
