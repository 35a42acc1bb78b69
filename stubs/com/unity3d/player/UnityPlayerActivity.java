// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the Unity engine is not rebuilt here. Like
// Unity's, it makes itself the current activity that the plug-ins work on.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No UnityPlayer view is made, unlike Unity.
		UnityPlayer.currentActivity = this;
	}
}
