/*
 * Starts Crashlytics through Fabric when the application process is created, before any activity
 * runs.
 */
package com.larvalabs.photowall;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class PhotoWallApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());

	}
}
