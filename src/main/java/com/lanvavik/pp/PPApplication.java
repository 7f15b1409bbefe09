package com.lanvavik.pp;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the classes that have none of their own.
 */
public class PPApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sContext;
	}
}
