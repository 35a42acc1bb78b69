// Stand-in for Unity's com.unity3d.player.UnityPlayer: the Unity engine is not rebuilt here. It holds the
// game activity and records the messages the plug-ins send to the game's C# objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity = null;

	/** Every message sent to Unity, as "gameObject.method: message", oldest first. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + ": " + message;
		System.out.println("UnitySendMessage " + line.replace("\n", " "));
		// Only recorded; Unity calls the game object's method.
		messages.add(line);
	}
}
