/*
 * Robolectric test for AppListBuilder.buildJSONString. It installs three packages with chosen
 * labels and flags, then checks which of them appear in the JSON array it builds.
 */
package com.veldavik.applist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListBuilderTest {
	/**
	 * Sets the label through nonLocalizedLabel, so the label read back is exactly the given text.
	 */
	private static void install(Application app, String pkg, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void listsThirdPartyAndUpdatedSystemApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The packages are a plain app, an updated system app and a system app that was never
		// updated. Only the first two should be listed, each as an object with p for the package
		// and n for the label.
		install(app, "com.example.game", "Say \"hi\"", 0);
		install(app, "com.example.updated", "Updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		install(app, "com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);

		String json = AppListBuilder.buildJSONString(app);
		// The quotes in the label must come out escaped. Parsing the whole string as a JSONArray
		// fails the test if the output is not valid JSON.
		assertTrue(json, json.contains("{\"p\":\"com.example.game\",\"n\":\"Say \\\"hi\\\"\"}"));
		assertTrue(json, json.contains("{\"p\":\"com.example.updated\",\"n\":\"Updated\"}"));
		assertFalse(json, json.contains("com.example.system"));
		new JSONArray(json);
	}
}
