/*
 * Exercises the download queue on real files, with pages given as local file URLs. Some pages are
 * named pipes, so their download blocks until the test writes into them. That keeps two tasks busy
 * while a third waits in the queue. The test then releases one task and watches the queued one
 * finish, and finally cancels the other mid-chapter.
 */
package com.norlerio.manga_french2.common;

import static org.junit.Assert.*;

import com.norlerio.manga_french2.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadTaskTest
{
	private File dir;
	
	// A named pipe holds its download open until the test writes the page into it
	private String page(String name, boolean held) throws Exception
	{
		File f = new File(dir, name);
		// mkfifo needs a Unix host; opening the pipe to read blocks until the test opens it to
		// write.
		if(held) assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
		else Files.write(f.toPath(), name.getBytes());
		return f.toURI().toString();
	}
	
	private static void storeManga(String name, String... pages)
	{
		Manga manga = new Manga();
		manga.name = name;
		Manga.Chapter chapter = new Manga.Chapter();
		chapter.title = name + " 1";
		for(String page : pages) chapter.pages.add(page);
		manga.chapters.add(chapter);
		MangaDatabase.storeManga(manga);
	}
	
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so that a
		// timeout fails.
		for(int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
		assertTrue(condition.call());
	}
	
	@Test
	public void twoDownloadsRunAtOnceAndTheQueuedOneFollows() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		dir = Files.createTempDirectory("pages").toFile();
		String a1 = page("a1", true), a2 = page("a2", false), b1 = page("b1", true), c1 = page("c1", false);
		storeManga("A", a1, a2);
		storeManga("B", b1);
		storeManga("C", c1);
		
		MangaCacheUtils.startDownloadTask("A");
		MangaCacheUtils.startDownloadTask("B");
		MangaCacheUtils.startDownloadTask("C");
		assertFalse(MangaCacheUtils.isDownloadFinished("A"));
		assertFalse(MangaCacheUtils.isDownloadFinished("B"));
		assertFalse(MangaCacheUtils.isNotQueued("C"));
		// Two slots: A and B each block on their first pipe, so C stays queued.
		assertEquals(2, MangaCacheUtils.activeDownloads);
		
		Files.write(new File(dir, "b1").toPath(), "b1".getBytes());
		// Writing b1 lets B finish; its end frees a slot and starts C, whose page is a plain file.
		waitFor(() -> MangaCacheUtils.isNotQueued("B") && MangaCacheUtils.isNotQueued("C"));
		assertTrue(MangaCacheUtils.isDownloadFinished("C"));
		assertTrue(MangaDatabase.getManga("B").chapters.get(0).downloaded);
		assertTrue(MangaDatabase.getManga("C").chapters.get(0).downloaded);
		assertEquals("b1", new String(Files.readAllBytes(new File(MangaCacheUtils.findStoredFilePath(b1, null)).toPath())));
		assertTrue(MangaCacheUtils.storedFileExists(c1, null));
		assertEquals(1, MangaCacheUtils.activeDownloads);
		
		// A is still stuck on a1; the test expects the cancel to take A off the queue and free its
		// slot at once.
		MangaCacheUtils.cancelDownload("A");
		assertTrue(MangaCacheUtils.isNotQueued("A"));
		assertEquals(0, MangaCacheUtils.activeDownloads);
		Files.write(new File(dir, "a1").toPath(), "a1".getBytes());
		waitFor(() -> MangaCacheUtils.storedFileExists(a1, null));
		// Gives the interrupted task time it would need to reach a2; it must stop first, leaving
		// the chapter not downloaded.
		Thread.sleep(500);
		assertFalse(MangaCacheUtils.storedFileExists(a2, null));
		assertFalse(MangaDatabase.getManga("A").chapters.get(0).downloaded);
	}
}
