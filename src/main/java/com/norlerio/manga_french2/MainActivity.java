/*
 * Fills MangaCacheUtils' shared statics at startup: the current activity, a freshly opened
 * settings store, and the folder that pages are kept in.
 */
package com.norlerio.manga_french2;

import android.app.Activity;
import android.os.Bundle;

import com.norlerio.manga_french2.common.MangaCacheUtils;

// The app's start: sets the globals that MangaCacheUtils' helpers read
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MangaCacheUtils.currentActivity = this;
		// Opens the store anew on each start and migrates it, as getSettings(this) does on the first
		MangaCacheUtils.initSettings(this);
		// true asks for the saved path rather than its label; with none saved, the app's external
		// files folder is used.
		String path = MangaCacheUtils.getStorageValue(this, true);
		MangaCacheUtils.storagePath = path != null ? path : getExternalFilesDir(null).getPath();
	}
}
