/*
 * Robolectric test for AndroidWebView. It runs Create, Browse, SetMargins, SetVisible and Destroy
 * on the game thread and checks the web view they place in the class's static layout. The layout
 * field is cleared before each game start, so the first child found is the one this test created.
 */
package com.pribero.webview;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pelratec.hotrol.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewTest {
	@Before
	public void startGame() {
		// A new game process: no shared layer is left from another run.
		ReflectionHelpers.setStaticField(AndroidWebView.class, "layout", null);
		Host.startGame();
	}

	@Test
	public void createBrowseMarginsVisibleAndDestroy() throws Exception {
		AndroidWebView web = new AndroidWebView();
		onGameThread(() -> {
			web.Create();
			web.Browse("https://example.com/");
			web.SetMargins(0, 100, 0, 0);
			web.SetVisible(true);
		});
		// The web view is read back as the first child of that static layout.
		FrameLayout layer = ReflectionHelpers.getStaticField(AndroidWebView.class, "layout");
		WebView view = (WebView) layer.getChildAt(0);
		assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
		assertEquals(100, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
		assertEquals(View.VISIBLE, view.getVisibility());

		onGameThread(() -> web.SetVisible(false));
		assertEquals(View.GONE, view.getVisibility());

		// Destroy takes the view out of the layout and destroys it, and a second Destroy must not
		// throw.
		onGameThread(web::Destroy);
		assertEquals(0, layer.getChildCount());
		assertTrue(shadowOf(view).wasDestroyCalled());
		onGameThread(web::Destroy);
	}
}
