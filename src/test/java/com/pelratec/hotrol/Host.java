package com.pelratec.hotrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

/** Plays the host under Robolectric: Android starts the game activity, Unity calls the plug-ins from its game thread. */
public final class Host {
	private Host() {
	}

	public static UnityPlayerActivity startGame() {
		UnityPlayer.messages.clear();
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/** Runs the call on a game thread while the main looper runs, and gives what it returns. */
	public static <T> T onGameThread(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// A separate thread stands in for the game thread, so a plug-in that posts to the main
		// looper and waits cannot deadlock the test.
		Thread game = new Thread(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		game.start();
		// Idles the main looper between 5 ms joins until the call ends.
		while (game.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			game.join(5);
		}
		// Runs work the call posted just before it returned.
		shadowOf(Looper.getMainLooper()).idle();
		// Exceptions are thrown on the test thread, so failures inside the call fail the test.
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/**
	 * For calls with no result; it gives null.
	 */
	public static void onGameThread(Runnable call) throws Exception {
		onGameThread(() -> {
			call.run();
			return null;
		});
	}
}
