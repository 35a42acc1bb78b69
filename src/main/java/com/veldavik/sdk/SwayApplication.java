/*
 * Lets Analytics initialize as soon as the process creates the Application.
 */
package com.veldavik.sdk;

import android.app.Application;

public class SwayApplication extends Application {
	@Override
	public void onCreate( ) {
		super.onCreate( );
		Analytics.onAppCreate( this );
	}
}
