/*
 * Runs the network jobs against local HTTP and FTP servers whose files live in one temp folder.
 * The jobs covered are backup upload, rotation, download and import, and new-chapter detection
 * from a manga's page or a site's chapter list. Manga details, page downloads and URL reachability
 * are checked too. Before each test the lists held in memory are emptied, so earlier tests leave
 * nothing behind.
 */
package com.norlerio.manga_french2.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.norlerio.manga_french2.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
	private Activity activity;
	private File served;
	
	@Before
	public void startAppAndServers() throws Exception
	{
		// Started once for the whole run and shared; any file written under this folder is served.
		served = StandInServers.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MangaCacheUtils.lirescanLinks.clear();
		MangaCacheUtils.mangaList.clear();
	}
	
	private void serve(String path, String content) throws Exception
	{
		File f = new File(served, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
	
	private static Manga storeManga(String name, String url, String... chapterTitles)
	{
		Manga manga = new Manga();
		manga.name = name;
		manga.url = url;
		for(String title : chapterTitles)
		{
			Manga.Chapter chapter = new Manga.Chapter();
			chapter.title = title;
			manga.chapters.add(chapter);
		}
		MangaDatabase.storeManga(manga);
		return manga;
	}
	
	@Test
	public void backupIsUploadedDownloadedAndImported() throws Exception
	{
		String email = "reader@mail.example";
		File bak = new File(served, "backup.example/MangaDB/MangaFrench/" + email + ".bak");
		File old = new File(bak.getParentFile(), email + "_old.bak");
		MangaCacheUtils.backupAsync(activity, true);
		Thread.sleep(300);
		// With no e-mail saved yet, the backup uploads nothing.
		assertFalse(bak.exists());
		
		// The e-mail is read from the MangaInfo preferences, not from the settings store.
		activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
		SettingsStore settings = MangaCacheUtils.getSettings();
		settings.putList("FAVORITES", Arrays.asList("Naruto"));
		Manga naruto = storeManga("Naruto", "", "Naruto 1");
		naruto.chapters.get(0).downloaded = true;
		naruto.chapters.get(0).pages.add("http://localhost/n1.jpg");
		MangaDatabase.updateManga(naruto);
		String path = SettingsStore.getPreferencesPath(activity);
		MangaCacheUtils.uploadBackup(email, path);
		String first = new String(Files.readAllBytes(bak.toPath()), StandardCharsets.UTF_8);
		// The second upload moves the first one aside to the _old file.
		MangaCacheUtils.uploadBackup(email, path);
		assertEquals(first, new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
		String backup = MangaCacheUtils.downloadBackup(email);
		assertEquals(first, backup);
		
		// Empties the store and adds a local favourite, so the import can be checked to merge
		// rather than replace.
		for(String key : settings.getAll().keySet()) settings.remove(key);
		settings.putList("FAVORITES", Arrays.asList("Bleach"));
		MangaCacheUtils.importBackup(backup, false);
		// Local entries come first, then the imported ones.
		assertEquals(Arrays.asList("Bleach", "Naruto"), settings.getList("FAVORITES"));
		Manga restored = MangaDatabase.getManga("Naruto");
		assertTrue(restored.chapters.get(0).downloaded);
		// Imported chapters keep their downloaded flag but lose their page lists.
		assertTrue(restored.chapters.get(0).pages.isEmpty());
		
		settings.remove("MANGA-Naruto");
		old.delete();
		// The async backup is expected to bring the removed manga back from the server before it
		// uploads; the _old file reappearing marks the upload as done.
		MangaCacheUtils.backupAsync(activity, true);
		ChapterDownloadTaskTest.waitFor(() -> old.exists());
		assertNotNull(MangaDatabase.getManga("Naruto"));
		assertTrue(new String(Files.readAllBytes(bak.toPath()), StandardCharsets.UTF_8).contains("Bleach"));
	}
	
	@Test
	public void newChaptersAreFoundOnTheMangaPageOrOnLirescan() throws Exception
	{
		// The date div becomes lastUpdate, and the first chapter link is compared with the newest
		// stored chapter title.
		String page = "<div class='date-chapter-title-rtl'>12/12/2026</div><ul class='chapters'><li><a>%s</a></li><li><a>old</a></li></ul>";
		serve("localhost/naruto.html", String.format(page, "Naruto 701"));
		serve("localhost/bleach.html", String.format(page, "Bleach 1"));
		storeManga("Naruto", "http://localhost/naruto.html", "Naruto 700");
		storeManga("Bleach", "http://localhost/bleach.html", "Bleach 1");
		
		assertTrue(MangaCacheUtils.checkForNewChapters("Naruto"));
		assertTrue(MangaDatabase.getManga("Naruto").hasNewChapter);
		assertEquals("12/12/2026", MangaDatabase.getManga("Naruto").lastUpdate);
		// Bleach's first link equals its stored chapter, so nothing is new.
		assertFalse(MangaCacheUtils.checkForNewChapters("Bleach"));
		new File(served, "localhost/naruto.html").delete();
		assertTrue(MangaCacheUtils.checkForNewChapters("Naruto"));
		
		serve("www.lirescan.net/index.html", "<select><option value='/bleach/'>Bleach</option></select>");
		serve("www.lirescan.net/bleach/index.html", "<select><option>x</option></select><select><option>1</option><option>2</option></select>");
		// Each option of the index select becomes a name and an absolute URL.
		MangaCacheUtils.loadLirescanLinks();
		assertArrayEquals(new String[] {"Bleach", "http://www.lirescan.net/bleach/"}, MangaCacheUtils.lirescanLinks.get(0));
		assertTrue(MangaCacheUtils.checkForNewChapters("Bleach"));
	}
	
	@Test
	public void mangaDetailsAreFetchedAndStored() throws Exception
	{
		serve("localhost/details.html", "<div class='manga-info'><img src='/img/naruto.jpg'></div><div id='synopsis'> A ninja. </div>"
				+ "<div class='det'><div class='line'>Vues <span class='data'>1234</span></div>"
				+ "<div class='line'>Genres <span class='data'>Action, Shonen</span></div></div>");
		Manga listed = new Manga();
		listed.name = "Naruto";
		listed.url = "http://localhost/details.html";
		MangaCacheUtils.mangaList.add(listed);
		Manga stored = storeManga("Naruto", listed.url, "Naruto 1");
		stored.userState = 2;
		MangaDatabase.updateManga(stored);
		
		MangaCacheUtils.fetchMangaDetails("Naruto");
		Manga naruto = MangaDatabase.getManga("Naruto");
		assertEquals("A ninja.", naruto.summary);
		// Expected formatting: the synopsis is trimmed, 1234 becomes "1,234 vues", and the
		// root-relative image path becomes absolute on a fixed https host.
		assertEquals("1,234 vues", naruto.views);
		assertEquals("Action, Shonen", naruto.category);
		assertEquals("https://www.mangakawaii.com/img/naruto.jpg", naruto.thumbnailUrl);
		assertEquals("Naruto 1", naruto.chapters.get(0).title);
		assertEquals(2, naruto.userState);
		// A name absent from the list gives a bare manga with that name and an empty URL.
		Manga other = MangaCacheUtils.fetchMangaDetails("Other");
		assertEquals("Other", other.name);
		assertEquals("", other.url);
	}
	
	@Test
	public void pagesAreDownloadedFromTheSiteAndReachabilityIsChecked() throws Exception
	{
		serve("localhost/pages/1.jpg", "page 1");
		assertTrue(MangaCacheUtils.isUrlReachable("http://localhost/pages/1.jpg"));
		assertFalse(MangaCacheUtils.isUrlReachable("http://localhost/pages/missing.jpg"));
		
		Manga manga = storeManga("Naruto", "", "Naruto 1");
		manga.chapters.get(0).pages.add("http://localhost/pages/1.jpg");
		MangaDatabase.updateManga(manga);
		MangaCacheUtils.startDownloadTask("Naruto");
		ChapterDownloadTaskTest.waitFor(() -> MangaCacheUtils.isNotQueued("Naruto"));
		assertTrue(MangaDatabase.getManga("Naruto").chapters.get(0).downloaded);
		assertEquals("page 1", new String(Files.readAllBytes(
				new File(MangaCacheUtils.findStoredFilePath("http://localhost/pages/1.jpg", null)).toPath())));
	}
	
	@Test
	public void validityCheckRefusesHere()
	{
		// The check is expected to fail here and to store no ValidData entry.
		assertFalse(MangaCacheUtils.checkValidData(activity));
		assertFalse(activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).contains("ValidData"));
	}
}
