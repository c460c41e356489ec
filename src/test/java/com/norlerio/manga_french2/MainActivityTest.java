/*
 * Checks that starting the activity sets the shared globals, and that a storage folder saved
 * earlier wins over the default folder on the next start.
 */
package com.norlerio.manga_french2;

import static org.junit.Assert.*;

import android.app.Activity;

import com.norlerio.manga_french2.common.MangaCacheUtils;
import com.norlerio.manga_french2.common.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startSetsTheGlobalsAndPrefersTheSavedStorage()
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("com.norlerio.manga_french2", activity.getPackageName());
		assertSame(activity, MangaCacheUtils.currentActivity);
		assertNotNull(MangaCacheUtils.getSettings());
		assertEquals(activity.getExternalFilesDir(null).getPath(), MangaCacheUtils.storagePath);
		
		// A saved location is only read in onCreate, so it takes effect at the second activity
		// build below.
		MangaCacheUtils.saveStorageInfo(activity, new StorageHelper.StorageLocation("/sdcard1/Manga", "SD"));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("/sdcard1/Manga", MangaCacheUtils.storagePath);
	}
}
