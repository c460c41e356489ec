/*
 * Tests the shared helpers in MangaCacheUtils, each starting MainActivity first so the settings
 * store and storage path are set. They cover the cleanup of old settings at start and the merging
 * of fetched chapters with the stored manga. Others check that pages are kept on disk under their
 * URL and that storage is measured. Reader preferences must survive a restart, and the progress
 * shown for a manga is checked too.
 */
package com.norlerio.manga_french2.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.norlerio.manga_french2.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MangaCacheUtilsTest
{
	private static Activity start()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private static Manga.Chapter chapter(String title, String url, int readState, String... pages)
	{
		Manga.Chapter c = new Manga.Chapter();
		c.title = title;
		c.url = url;
		c.readState = readState;
		c.pages.addAll(Arrays.asList(pages));
		return c;
	}
	
	private static Manga manga(String name, Manga.Chapter... chapters)
	{
		Manga m = new Manga();
		m.name = name;
		m.chapters.addAll(Arrays.asList(chapters));
		return m;
	}
	
	@Test
	public void startCleansJunkAndMovesMangasIntoTheDatabase()
	{
		// Written straight into the preference file before start, so the start's migration sees
		// old-style entries: keys and values with a trailing suffix to strip, and a value ending
		// in a NUL character.
		RuntimeEnvironment.getApplication().getSharedPreferences("MangaPreferences", Context.MODE_PRIVATE).edit()
			.putString("FAVORITESamp;amp;", "Narutoamp;amp;")
			.putString("Color", "red\0")
			.putString("MANGA-Bleachamp;amp;", "{\"name\":\"Bleach\",\"chapters\":[{\"title\":\"Bleach 1\",\"pages\":[\"p1\"]}]}")
			.commit();
		start();
		SettingsStore settings = MangaCacheUtils.getSettings();
		// Expected: the suffix is gone from both key and value, the NUL is trimmed, and the manga
		// entry is rekeyed so getManga finds it by name. A float 1.1 must also be recorded under
		// MangaDB_Ver.
		assertEquals("Naruto", settings.getString("FAVORITES"));
		assertFalse(settings.getAll().containsKey("FAVORITESamp;amp;"));
		assertEquals("red", settings.getString("Color"));
		assertEquals("p1", MangaDatabase.getManga("Bleach").chapters.get(0).pages.get(0));
		assertFalse(settings.getAll().containsKey("MANGA-Bleachamp;amp;"));
		assertEquals(1.1f, settings.getFloat("MangaDB_Ver"), 0);
	}
	
	@Test
	public void chaptersAreReconciledWithTheStoredManga()
	{
		start();
		Manga stored = manga("One Piece", chapter("OP 2", "u2", 2, "a", "b"), chapter("OP 1", "u1", 0));
		stored.chapters.get(0).downloaded = true;
		stored.userState = 3;
		stored.hasNewChapter = true;
		MangaDatabase.storeManga(stored);
		
		// A fetched manga with no chapters takes the stored list whole; a fetched chapter that
		// matches a stored one takes its pages.
		assertEquals(2, MangaCacheUtils.restoreChapterDetails(manga("One Piece")).chapters.size());
		Manga fetched = MangaCacheUtils.restoreChapterDetails(manga("One Piece", chapter("OP 2", "u2", 0)));
		assertEquals(Arrays.asList("a", "b"), fetched.chapters.get(0).pages);
		
		Manga.Chapter read = chapter("OP 1", "u1", 1, "x");
		read.downloaded = true;
		// The stored list is kept and matching fetched chapters are laid over it: OP 1 gets page
		// x, the downloaded flag and readState 1, while OP 2, absent from the fetch, keeps
		// readState 2.
		Manga merged = MangaCacheUtils.mergeIntoStoredManga(manga("One Piece", read));
		assertEquals(2, merged.chapters.get(0).readState);
		assertEquals(Arrays.asList("x"), merged.chapters.get(1).pages);
		assertTrue(merged.chapters.get(1).downloaded);
		assertEquals(1, merged.chapters.get(1).readState);
		Manga unknown = manga("Unknown");
		// With nothing stored under the name, the very same object comes back.
		assertSame(unknown, MangaCacheUtils.mergeIntoStoredManga(unknown));
		
		// The fetched order is kept, so the new OP 3 comes first; the stored user state,
		// new-chapter flag and OP 2's download and read state carry over.
		Manga synced = MangaCacheUtils.syncWithStoredManga(manga("One Piece", chapter("OP 3", "u3", 0), chapter("OP 2", "u2", 0)));
		assertEquals(3, synced.userState);
		assertTrue(synced.hasNewChapter);
		assertEquals("OP 3", synced.chapters.get(0).title);
		assertTrue(synced.chapters.get(1).downloaded);
		assertEquals(2, synced.chapters.get(1).readState);
	}
	
	@Test
	public void pagesAreStoredAndFoundUnderTheirUrl() throws Exception
	{
		start();
		File source = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", source);
		// The page is keyed by this http string, while its bytes come from the local temp file.
		String page = "http://www.site.example/img/p1.png";
		
		assertTrue(MangaCacheUtils.saveToExternalStorage(source.toURI().toURL(), page, null));
		assertTrue(MangaCacheUtils.storedFileExists(page, null));
		String path = MangaCacheUtils.findStoredFilePath(page, null);
		// The file lands at the URL minus its colon, as a path under storagePath.
		assertEquals(new File(MangaCacheUtils.storagePath, "http//www.site.example/img/p1.png").getAbsolutePath(), path);
		String other = Files.createTempDirectory("other").toString();
		// Passing another folder still finds a page in the default folder; a page that is in
		// neither folder gives null.
		assertTrue(MangaCacheUtils.storedFileExists(page, other));
		assertEquals(path, MangaCacheUtils.findStoredFilePath(page, other));
		assertNull(MangaCacheUtils.findStoredFilePath("http://www.site.example/img/p2.png", other));
		
		Bitmap thumbnail = MangaCacheUtils.getThumbnail(page, null);
		assertEquals(2, thumbnail.getWidth());
		assertEquals(3, thumbnail.getHeight());
		// The test expects the parts joined with single slashes and spaces dropped: "a/", "b c"
		// and "/d" give "a/bc/d".
		assertEquals("a/bc/d", MangaCacheUtils.buildPath("a/", "b c", "/d"));
		
		// A key that climbs out of storagePath with .. must be refused, with nothing written
		// beside the folder.
		assertFalse(MangaCacheUtils.saveToExternalStorage(source.toURI().toURL(), "img/../../escape.png", null));
		assertFalse(new File(new File(MangaCacheUtils.storagePath).getParentFile(), "escape.png").exists());
	}
	
	@Test
	public void storageIsSavedMeasuredAndShown() throws Exception
	{
		Activity activity = start();
		File dir = Files.createTempDirectory("storage").toFile();
		Files.write(new File(dir, "1.jpg").toPath(), new byte[1000]);
		Files.write(new File(dir, "2.jpg").toPath(), new byte[24]);
		MangaCacheUtils.saveStorageInfo(activity, new StorageHelper.StorageLocation(dir.getPath(), "SD"));
		assertEquals(dir.getPath(), MangaCacheUtils.getStorageValue(activity, true));
		assertEquals("SD", MangaCacheUtils.getStorageValue(activity, false));
		assertArrayEquals(new String[] {dir.getPath(), "SD"}, MangaCacheUtils.getStorageParts(activity));
		
		ShadowStatFs.registerStats(dir, 100, 50, 25);
		// With 4096-byte blocks, 25 available blocks make 100 KB and 100 blocks make 400 KB, so
		// the summary reads available over total.
		assertEquals("100 KB / 400 KB", MangaCacheUtils.storageSummary(dir.getPath()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(MangaCacheUtils.isExternalStorageMounted());
		assertTrue(MangaCacheUtils.hasFreeSpace());
		// 25 available blocks are 102400 bytes: a request one byte smaller fits, and the exact
		// amount does not.
		assertTrue(MangaCacheUtils.hasFreeSpace(25 * 4096 - 1));
		assertFalse(MangaCacheUtils.hasFreeSpace(25 * 4096));
		
		// Two files of 1000 and 24 bytes make 1024 bytes, shown as 1 KB.
		assertEquals("1 KB", MangaCacheUtils.loadStorage(dir.getPath()));
		Manga naruto = manga("Naruto", chapter("Naruto 1", "u1", 2));
		MangaDatabase.storeManga(naruto);
		TextView view = new TextView(activity);
		// The result is posted to the main looper, so idling it delivers the text. The size is
		// also stored on the manga, leaving its chapters as they were.
		new MangaCacheUtils.StorageInfoTask(view, "Naruto").execute(dir.getPath()).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 KB", view.getText().toString());
		Manga stored = MangaDatabase.getManga("Naruto");
		assertEquals("1 KB", stored.storageSize);
		assertEquals("Naruto 1", stored.chapters.get(0).title);
	}
	
	@Test
	public void readerPreferencesOutliveARestart() throws Exception
	{
		Activity activity = start();
		assertEquals(4, MangaCacheUtils.getScreenOrientation(activity));
		MangaCacheUtils.setScreenOrientation(activity, 1);
		MangaCacheUtils.setDefaultScreen(activity, 2);
		MangaCacheUtils.setReadMode(activity, 3);
		MangaCacheUtils.setAdultContent(activity, true);
		MangaCacheUtils.setAutoDelete(activity, true);
		MangaCacheUtils.setZoomControls(activity, true);
		MangaCacheUtils.setNotification(activity, true);
		MangaCacheUtils.setAutoScroll(activity, true);
		// A second start reopens the settings store, and every value set above must read back
		// after it.
		activity = start();
		assertEquals(1, MangaCacheUtils.getScreenOrientation(activity));
		assertEquals(2, MangaCacheUtils.getDefaultScreen(activity));
		assertEquals(3, MangaCacheUtils.getReadMode(activity));
		assertTrue(MangaCacheUtils.isAdultContent(activity) && MangaCacheUtils.isAutoDelete(activity)
				&& MangaCacheUtils.isZoomControls(activity) && MangaCacheUtils.isNotification(activity)
				&& MangaCacheUtils.isAutoScroll(activity));
		
		assertFalse(MangaCacheUtils.isLargeScreen(activity));
		RuntimeEnvironment.setQualifiers("+large");
		assertTrue(MangaCacheUtils.isLargeScreen(RuntimeEnvironment.getApplication()));
		
		assertTrue(MangaCacheUtils.isNetworkAvailable(activity));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(MangaCacheUtils.isNetworkAvailable(activity));
		
		TextView view = new TextView(activity);
		// One read, one started and one unread chapter must show 50%.
		new MangaCacheUtils.PercentTask(view).execute(manga("Naruto", chapter("3", "", 2), chapter("2", "", 1), chapter("1", "", 0))).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50%", view.getText().toString());
		
		try
		{
			// Where no su can be started, as on the test host, an IOException is expected.
			MangaCacheUtils.runSuCommand("id");
			fail("no su here");
		}
		catch(IOException e)
		{
		}
	}
}
