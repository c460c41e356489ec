/*
 * Walks a stored manga's chapters and fetches each missing page. After each chapter it records
 * whether all of that chapter's pages are now stored. On a normal end it frees its download slot
 * and lets the queue move on.
 */
package com.norlerio.manga_french2.common;

import java.net.URL;

// Downloads the pages of a manga's chapters that are not downloaded yet.
// Pages are kept under their own URL, where storedFileExists/findStoredFilePath find them.
public class ChapterDownloadTask implements Runnable
{
	private String mangaName;
	
	public ChapterDownloadTask(String mangaName)
	{
		this.mangaName = mangaName;
	}
	
	@Override
	public void run()
	{
		try
		{
			Manga manga = MangaDatabase.getManga(mangaName);
			if(manga != null)
			{
				for(Manga.Chapter chapter : manga.chapters)
				{
					if(chapter.downloaded) continue;
					boolean complete = true;
					for(String page : chapter.pages)
					{
						// Checked before every page, so a cancel stops mid-chapter: that chapter's
						// flag is not written, and pages already stored stay.
						if(Thread.currentThread().isInterrupted()) return;
						if(!MangaCacheUtils.storedFileExists(page, null)
								&& !MangaCacheUtils.saveToExternalStorage(new URL(page), page, null)) complete = false;
					}
					// One failed page leaves the chapter false, so a later run retries only the
					// pages still missing.
					chapter.downloaded = complete;
					MangaDatabase.updateManga(manga);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// An interrupted run skips this, since the cancel has already freed the slot.
		if(!Thread.currentThread().isInterrupted())
		{
			// Free this slot and start the next queued download
			MangaCacheUtils.cancelDownload(mangaName);
			MangaCacheUtils.resumeQueuedDownloads();
		}
	}
}
