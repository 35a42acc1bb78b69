package com.veldavik.applist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds the installed app list as a JSON array string.
 */

public class AppListBuilder {
	private static String TAG = AppListBuilder.class.getSimpleName();
	
	/* keys of the package name and the display name in each JSON object */
	private static String KEY_PKG = "p";
	private static String KEY_NAME = "n";
	
	/**
	 * Returns "[]" when nothing passes the filter, else objects like
	 * {"p":"com.example","n":"Name"} joined by commas.
	 */
	public static String buildJSONString(Context ctx) {
		StringBuilder jsonStr = new StringBuilder();
		
		final PackageManager pm = ctx.getPackageManager();
		// These flags also list disabled apps and apps uninstalled but with data kept.
		final List<ApplicationInfo> appList = pm.getInstalledApplications(
				PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
		
		// A null filter would keep every installed app; init runs once before any filterApp call.
		AppFilter onlyMatching = THIRD_PARTY_FILTER;
		if (onlyMatching != null) {
			onlyMatching.init();
		}
		
		List<String> jsonArray = new ArrayList<String>();
		for (ApplicationInfo app : appList) {
			
			// skip apps not matching the filter
			if (onlyMatching != null && !onlyMatching.filterApp(app)) {
				continue;
			}
			
			// get display name like "Gmail" or "Google Play Store"
			String appName = app.loadLabel(pm).toString();
			
			// get package name like "com.google.android.gmail"
			String packageName = app.packageName;
			
			// make json object, quoting and escaping the display name
			String appObj = "{"+"\""+KEY_PKG+"\""+":\""+packageName+"\""+","
					+"\""+KEY_NAME+"\""+":"+JSONObject.quote(appName)+"}";
			
			// add the object to the list
			jsonArray.add(appObj);
		}
		
		// put in json array format
		jsonStr.append("[");
		// The comma is written only between elements, so there is no trailing comma.
		Iterator<?> iter = jsonArray.iterator();
		while (iter.hasNext()) {
			jsonStr.append(iter.next());
			if (iter.hasNext()) {
				jsonStr.append(",");
			}
		}
		jsonStr.append("]");
		return jsonStr.toString();
	}
	
	public interface AppFilter {
		void init();
		boolean filterApp(ApplicationInfo info);
	}
	
	/**
	 * Keeps user-installed apps, plus system apps that have been updated.
	 */
	public static final AppFilter THIRD_PARTY_FILTER = new AppFilter() {
		@Override
		public void init() {
		}
		
		@Override
		public boolean filterApp(ApplicationInfo info) {
			// If it's an updated system app, we treat it as user-installed.
			return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
					|| (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
		}
	};
}
