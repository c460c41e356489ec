/*
 * Shared static helpers for a manga reader: a lazily created settings store with a one-time
 * cleanup of stored data, a small download scheduler, file lookup and saving under a chosen
 * storage root, chapter merging with the manga database, scraping of catalog and chapter pages,
 * and backup sync over HTTP and FTP. Many methods read the static fields currentActivity and
 * storagePath, so these must be set before storage, free-space or no-argument settings calls are
 * used. Settings keys live in the "MangaInfo" SharedPreferences, while manga records go through
 * MangaDatabase. Network and disk methods catch their own exceptions and return false, null, empty
 * strings or the unchanged input instead of throwing.
 */
package com.norlerio.manga_french2.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * All members are static, so the class acts as process-wide state shared by every activity and
 * background thread that touches it.
 */
@SuppressWarnings("deprecation")
public class MangaCacheUtils
{	
	/**
	 * Each URL has a %s slot that callers fill with String.format before requesting the filtered
	 * list.
	 */
	public final static String[] categoryUrls = {"https://www.mangakawaii.com/filterList?alpha=&author=&tag=&cat=%s/category/completed",
		"https://www.mangakawaii.com/filterList?alpha=&author=&tag=&cat=%s/category/updated"};
	
	/**
	 * Fallback Context for methods called without one: getSettings(), hasFreeSpace and backupAsync
	 * read it, so it must be set before those run.
	 */
	public static Activity currentActivity;
	public static String sourceName = "", sourceUrl = "", externalPath = "", storagePath = "";
	public static String lastError = "";
	public static List<StorageHelper.StorageLocation> storageLocations;
	public static BackupManager backupManager;
	
	private static SettingsStore settings;
	/**
	 * Genre labels compared against a manga's category text; "16" is one of the entries in
	 * genreNames as well.
	 */
	public static final List<String> adultGenres = Arrays.asList("16","Josei","Ecchi","Seinen","Hentai","Mature","Smut");
	/**
	 * In-memory catalog that fetchMangaDetails searches by exact name to find a manga's page URL;
	 * while it is empty, details are never fetched.
	 */
	public static List<Manga> mangaList = new ArrayList<Manga>();
	/**
	 * Filled once by loadLirescanLinks; each entry is {title, absolute page URL}.
	 */
	public static List<String[]> lirescanLinks = new ArrayList<String[]>();
	
	public static String[] genreNames = {"Action","Aventure","Comédie","Doujinshi","Drame","Ecchi","Fantastique","Harem","Historique","Horreur","Josei","Arts Martiaux","Mature","Mecha","Mystère","One Shot","Psychologie","Romance","Vie Scolaire","Sci-fi","Seinen","Shojo","Shojo Ai","Shonen","Shonen Ai","Tranche de Vie","Sports","Surnaturel","16","Yaoi","Yuri"};
	/**
	 * Labels for a page picker, kept in display order.
	 */
	public static String[] pageNumbers = {"1","2","3","4","5","6","7","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31","32"};
	/**
	 * Query fragments holding a sort field and an asc flag, appended to a list request.
	 */
	public static String[] sortOrders = {"name&asc=true", "views&asc=false", "updated_at&asc=false"};
	
	////////////////////////////////DOWNLOADING ///////////////////////////////////////////////////
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
			1L, TimeUnit.MINUTES,
			new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Count of download threads started and not yet cancelled; startDownloadTask and
	 * resumeQueuedDownloads allow at most two.
	 */
	public static int activeDownloads = 0;
	
	/**
	 * Keyed by manga name; holds both running threads and threads created but waiting for a free
	 * slot.
	 */
	private static Map<String, Thread> downloadThreads = new HashMap<String, Thread>();
	public static boolean loaded = false;
	///////////////////////////////DOWNLOADING ///////////////////////////////////////////////////
	
	public static SettingsStore getSettings(Context c)
	{
		// Created lazily on first use; initSettings also runs migrateDatabase, so the first caller
		// pays for that pass.
		if(settings == null)
		{
			initSettings(c);
		}
		return settings;
	}
	
	/**
	 * Without a Context this can only create the store through currentActivity; if that is null
	 * and nothing was created yet, it returns null.
	 */
	public static SettingsStore getSettings()
	{
		if(settings == null)
		{
			if(currentActivity != null)
			{
				initSettings(currentActivity);
			}
		}
		return settings;
	}
	
	/**
	 * Needs settings already assigned, which initSettings does before calling it. The version key
	 * is raised to 1.1 at the end, so the cleanup runs only once per install.
	 */
	public static void migrateDatabase()
	{
		if(settings.getFloat("MangaDB_Ver") < 1.1f)
		{
			String currentName, currentValue;
			for(String key : settings.getAll().keySet())
			{
				try
				{
					// The version key itself is skipped so it is never rewritten as a string.
					if(!key.equalsIgnoreCase("MangaDB_Ver"))
					{
						currentValue = settings.getString(key);
						// A key holding the unwanted sequences is removed and its value is saved
						// again under the cleaned key; manga records go to MangaDatabase instead
						// of the plain settings.
						if(key.contains("amp;amp;") || key.contains("\0"))
						{
							currentName = key.replaceAll("amp;amp;", "").replaceAll("\\x00", "");
							currentValue = currentValue.replaceAll("amp;amp;", "").replaceAll("\\x00", "");
							settings.remove(key);
							if(MangaDatabase.isMangaKey(currentName))
							{
								MangaDatabase.storeManga(MangaDatabase.parseManga(currentValue));
							}
							else settings.putString(currentName, currentValue);
						}
						else
						{
							// A clean key with a dirty value is written back in place under the
							// same key.
							if(currentValue.contains("amp;amp;") || currentValue.contains("\0"))
							{
								currentValue = currentValue.replaceAll("amp;amp;", "").replaceAll("\\x00", "");
								if(MangaDatabase.isMangaKey(key))
								{
									MangaDatabase.storeManga(MangaDatabase.parseManga(currentValue));
								}
								else settings.putString(key, currentValue);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A failing entry is logged and skipped, so one bad record does not stop the
					// rest of the migration.
					e.printStackTrace();
				}
			}
			settings.putFloat("MangaDB_Ver", 1.1f);
		}
	}
	
	public static void initSettings(Context c)
	{
		settings = new SettingsStore(c);
		migrateDatabase();
	}
	
	/**
	 * Returns true if the installed version is not newer than the one read from the app's store
	 * listing page, or, failing that, if a remote file holds exactly "OwnerTag". A true result is
	 * also stored as "ValidData" in MangaInfo.
	 */
	public static boolean checkValidData(Context c)
	{
		boolean result = false;
		SharedPreferences info = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		try
		{
			String curVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			String marketVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + c.getPackageName() + "&hl=en")
					.timeout(3000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.referrer("http://www.google.com")
					.get().select("div[itemprop=softwareVersion]").first().ownText();
			
			// Any fetch or parse failure, such as a missing version element or a non-numeric part,
			// lands in the catch and leaves result false.
			if(parseVersionNumber(curVersion) <= parseVersionNumber(marketVersion)) result = true;	
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(!result)
		{
			try
			{
				// Tried only when the version check did not pass.
				String data = IOUtils.toString(new URL("http://backup.example/Data/Manga_Android/" + c.getPackageName() + ".tvt"));
				if(data.equals("OwnerTag")) result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(result)
		{
			SharedPreferences.Editor edit = info.edit();
			edit.putBoolean("ValidData", true);
			edit.apply();
		}
		return result;
	}
	
	/**
	 * Splits at the last dot and joins the left part times 100 with the right part. Example:
	 * "1.2.3" gives parse("1.2")*100 + 3 = (1*100 + 2)*100 + 3 = 10203. A part of 100 or more
	 * overlaps the next place, and a non-numeric part throws NumberFormatException.
	 */
	private static long parseVersionNumber(String input)
	{
		long result = 0;
		String num = input.trim();
		if(num.contains("."))
		{
			int index = num.lastIndexOf(".");
			result = parseVersionNumber(num.substring(0, index)) * 100 + parseVersionNumber(num.substring(index + 1));	
		}
		else return Long.valueOf(num);		
		return result;
	}
	
	/**
	 * Only a network that exists and reports itself connected counts; no active network gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context c)
	{
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected())
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Synchronized with the other queue methods so the map and activeDownloads change together. An
	 * existing entry for the same manga is cancelled and replaced first. The new thread starts at
	 * once only if fewer than two are running; otherwise it waits in the map until
	 * resumeQueuedDownloads starts it.
	 */
	public static synchronized void startDownloadTask(String mangaName)
	{
		ChapterDownloadTask task = null;
		Thread thread;
		
		if(downloadThreads.containsKey(mangaName))
		{
			cancelDownload(mangaName);
		}
		task = new ChapterDownloadTask(mangaName);
		thread = new Thread(task);
		downloadThreads.put(mangaName, thread);
		if(MangaCacheUtils.activeDownloads < 2)
		{
			MangaCacheUtils.activeDownloads++;
			thread.start();
		}
	}
	
	public static synchronized boolean isDownloadFinished(String mangaName)
	{
		// A queued thread that was never started is not alive either, so it also reads as finished
		// here; isNotQueued tells the two apart.
		if(downloadThreads.containsKey(mangaName)) return !downloadThreads.get(mangaName).isAlive();
		else
			return true;
	}
	
	public static synchronized boolean isNotQueued(String mangaName)
	{
		return !downloadThreads.containsKey(mangaName);
	}
	
	/**
	 * Starts at most one waiting thread per call, and only while under the two-download limit.
	 */
	public static synchronized void resumeQueuedDownloads()
	{
		if(MangaCacheUtils.activeDownloads < 2)
		{
			for(Thread thread:downloadThreads.values())
			{
				try
				{
					// Thread.start throws if a thread has already run; the catch logs this and the
					// loop moves on to the next entry.
					if(!thread.isAlive())
					{
						MangaCacheUtils.activeDownloads++;
						thread.start();
						break;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Interrupting only asks the ChapterDownloadTask to stop; the entry is dropped from the map at
	 * once. The slot is freed only if the thread is still alive, so a queued thread that never
	 * started does not lower the count.
	 */
	public static synchronized void cancelDownload(String mangaName)
	{
		Thread thread = downloadThreads.get(mangaName);
	    if(thread != null)
	    {
	    	thread.interrupt();
	    	downloadThreads.remove(mangaName);
	    	if(thread.isAlive() && MangaCacheUtils.activeDownloads > 0) MangaCacheUtils.activeDownloads--;
	    }
	}
	
	/**
	 * Fills the passed manga from its stored copy and returns the same object. With no chapters,
	 * it takes all stored chapters. Otherwise it copies pages into each chapter with no pages from
	 * the stored chapter that has the same title. Without a stored record, it returns the manga
	 * unchanged.
	 */
	public static Manga restoreChapterDetails(Manga manga)
	{
		Manga chapterInfo = MangaDatabase.getManga(manga.name);
		if(chapterInfo != null && !chapterInfo.name.isEmpty())
		{
			if(manga.chapters.size() == 0)
			{
				manga.chapters.addAll(chapterInfo.chapters);
			}
			else
			{
				for(int i = 0; i < manga.chapters.size(); i++)
				{
					Manga.Chapter chapter = manga.chapters.get(i);
					for(Manga.Chapter c : chapterInfo.chapters)
					{
						if(chapter.title.equals(c.title))
						{
							if(chapter.pages.size() == 0) chapter.pages.addAll(c.pages);
							break;
						}
					}
				}
			}
		}
		return manga;
	}
	
	/**
	 * Works the other way from restoreChapterDetails: the stored copy is the target and is
	 * returned. Matched by title, a stored chapter gains pages only if it has none, becomes
	 * downloaded if either copy is, and takes the incoming readState only while its own is 0.
	 * Without a stored record, the incoming manga is returned.
	 */
	public static Manga mergeIntoStoredManga(Manga manga)
	{
		Manga chapterInfo = MangaDatabase.getManga(manga.name);
		if(chapterInfo != null && !chapterInfo.name.isEmpty())
		{
			if(chapterInfo.chapters.size() == 0)
			{
				chapterInfo.chapters.addAll(manga.chapters);
			}
			else
			{
				for(int i = 0; i < chapterInfo.chapters.size(); i++)
				{
					Manga.Chapter chapter = chapterInfo.chapters.get(i);
					for(Manga.Chapter c : manga.chapters)
					{
						if(chapter.title.equals(c.title))
						{
							if(chapter.pages.size() == 0) chapter.pages.addAll(c.pages);
							if(c.downloaded) chapter.downloaded = true;
							if(chapter.readState == 0) chapter.readState = c.readState;			
							break;
						}
					}
				}
			}
			return chapterInfo;
		}
		return manga;
	}
	
	/**
	 * The stored userState and hasNewChapter always win. Each current chapter whose title and URL
	 * both match a stored chapter is replaced by that stored object in the same position, so
	 * stored pages and read state carry over. Unmatched chapters stay as scraped.
	 */
	public static Manga syncWithStoredManga(Manga manga)
	{
		Manga stored = MangaDatabase.getManga(manga.name);
		if(stored != null && !stored.name.isEmpty())
		{
			manga.userState = stored.userState;
			manga.hasNewChapter = stored.hasNewChapter;
			
			if(manga.chapters.size() == 0)
			{
				manga.chapters.addAll(stored.chapters);
			}
			else
			{
				for(int i = 0; i < manga.chapters.size(); i++)
				{
					Manga.Chapter current = manga.chapters.get(i);
					for(Manga.Chapter c : stored.chapters)
					{
						if(current.title.equals(c.title) && current.url.equals(c.url))
						{
							manga.chapters.remove(i);
							manga.chapters.add(i, c);
							break;
						}
					}
				}
			}
		}
		return manga;
	}
	
	/**
	 * The name is sanitized the same way as in saveToExternalStorage, keeping word characters,
	 * digits, the Cyrillic letter range, underscore, slash, dot and dash. So "a b?.jpg" is looked
	 * up as "ab.jpg". A custom root is tried first and the default storagePath second.
	 */
	public static boolean storedFileExists(String url, String sPath)
	{
		String storePath = MangaCacheUtils.storagePath;
		if(sPath != null && !sPath.isEmpty()) storePath = sPath;
		File f = new File(storePath, url.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
		// Fall back to the default storage path
		if(!f.exists() && !storePath.equals(MangaCacheUtils.storagePath))
		{
			File defaultFile = new File(MangaCacheUtils.storagePath, url.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+",""));
			if(defaultFile.exists()) f = defaultFile;
		}
		return f.exists();
	}
	
	/**
	 * Same lookup as storedFileExists, but returns the absolute path of the file found, or null if
	 * neither root has it.
	 */
	public static String findStoredFilePath(String url, String sPath)
	{
		String storePath = MangaCacheUtils.storagePath;
		if(sPath != null && !sPath.isEmpty()) storePath = sPath;
		File f = new File(storePath, url.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+",""));
		
		if(!f.exists() && !storePath.equals(MangaCacheUtils.storagePath))
		{
			File defaultFile = new File(MangaCacheUtils.storagePath, url.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+",""));
			if(defaultFile.exists()) f = defaultFile;
		}
		
		if(f.exists()) return f.getAbsolutePath();
		
		return null;
	}
	
	/**
	 * Downloads url into storePath/fileName, creating any subfolders named in the path. Returns
	 * false when no root is set, or when the name walks up with "..". It also returns false on any
	 * copy failure, with the message logged.
	 */
	public static boolean saveToExternalStorage(URL url, String fileName, String sPath)
	{
		boolean error = false;
		String storePath = MangaCacheUtils.storagePath;
		if(sPath != null && !sPath.isEmpty()) storePath = sPath;
		if(storePath.isEmpty()) error = true;
		
		if(!error)
		{
			try
			{
				File dir = new File(storePath);
				if(!dir.exists()) dir.mkdirs();
				
				String cleanName = fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
				// Dots and slashes survive sanitizing, so "../" segments are rejected here after
				// cleaning to keep the file inside the storage root.
				if(hasParentSegment(cleanName)) throw new IOException("Invalid file name: " + fileName);
				String path = cleanName;
				if(path.contains("/"))
				{
					// Only the folder part, the text before the last slash, is created; the file
					// name itself is left for copyURLToFile.
					path = path.substring(0, path.lastIndexOf("/"));
					File folder = new File(storePath + "/" + path);
					if(!folder.exists()) folder.mkdirs();
				}
				FileUtils.copyURLToFile(url, new File(storePath + "/" + cleanName));
			}
			catch(Exception e)
			{
				error = true;
				Log.e("saveToExternalStorage", e.getMessage());
			}
		}
		return !error;
	}
	
	/**
	 * Splits on both forward and back slashes and matches whole segments only, so a name like
	 * "a..b" is allowed.
	 */
	private static boolean hasParentSegment(String path)
	{
		for(String part : path.split("[/\\\\]"))
		{
			if(part.equals("..")) return true;
		}
		return false;
	}
	
	public static boolean isExternalStorageMounted() 
	{
	   String state = Environment.getExternalStorageState();

	   if (Environment.MEDIA_MOUNTED.equals(state)) 
	   {
	       // We can read and write the media
	       return true;
	   } 
	   else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
	   {
	       // We can only read the media
	       return false;
	   }
	   return false;
	}
	
	/**
	 * Checks the saved storage path, read from MangaInfo through currentActivity, for more than
	 * 1000 bytes. A missing path makes StatFs throw, and the catch turns that into false.
	 */
	public static boolean hasFreeSpace()
	{
		boolean result = false;
		try
		{
			if(MangaCacheUtils.isExternalStorageMounted())
			{
				long available = 0;
				StatFs stat = new StatFs(MangaCacheUtils.getStorageValue(currentActivity, true));
				// Before API 18 only the int block getters exist; both are widened to long before
				// multiplying so the product does not overflow int.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					available = stat.getAvailableBytes();
				}
				else
				{
					available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
					if(available < 0) available = available * -1;
				}
		        if(available > 1000) result =  true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a readable "available / total" string for a path. Unlike hasFreeSpace it does not
	 * catch, so a bad path throws to the caller.
	 */
	public static String storageSummary(String path)
	{
		long available = 0, total = 0;
		StatFs stat = new StatFs(path);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			available = stat.getAvailableBytes();
			total = stat.getTotalBytes();
		}
		else
		{
			available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
			total = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
			if(available < 0) available = available * -1;
			if(total < 0) total = total * -1;
		}
		return FileUtils.byteCountToDisplaySize(available) + " / " + FileUtils.byteCountToDisplaySize(total);
	}
	
	/**
	 * Same check as hasFreeSpace() with a caller-given threshold, in bytes, in place of 1000.
	 */
	public static boolean hasFreeSpace(long targetSpace)
	{
		boolean result = false;
		try
		{
			if(MangaCacheUtils.isExternalStorageMounted())
			{
				long available = 0;
				StatFs stat = new StatFs(MangaCacheUtils.getStorageValue(currentActivity, true));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					available = stat.getAvailableBytes();
				}
				else
				{
					available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
					if(available < 0) available = available * -1;
				}
		        if(available > targetSpace) result =  true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Decodes the sanitized file under the chosen root; a missing or unreadable file gives null
	 * from BitmapFactory rather than an exception.
	 */
	public static Bitmap getThumbnail(String fileName, String sPath)
	{
		Bitmap image = null;
		String storePath = MangaCacheUtils.storagePath; 
		if(sPath != null && !sPath.isEmpty()) storePath = sPath;
		try
		{
			if(!storePath.isEmpty())
			{
				image = BitmapFactory.decodeFile(storePath + "/" + fileName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+",""));
			}
		}
		catch(Exception e)
		{
			Log.e("getThumbnail() external", e.getMessage());
		}
		return image;
	}
	
	public static boolean isLargeScreen(Context c)
	{
		// Masks out the size bits of screenLayout; the size constants are ordered, so both LARGE
		// and XLARGE pass.
		return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static void setScreenOrientation(Context c, int orientation)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putInt("Screen-Orientation", orientation);
        edit.apply();
	}
	
	public static int getScreenOrientation(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        // Returns 4 when no orientation has been saved yet.
        return settings.getInt("Screen-Orientation", 4);
	}
	
	/**
	 * Saved as "path:name"; getStorageValue and getStorageParts split this value on ':'.
	 */
	public static void saveStorageInfo(Context c, StorageHelper.StorageLocation si)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putString("Storage-Info", si.getPath() + ":" + si.name);
        edit.apply();
	}
	
	/**
	 * Sanitizes each piece and joins the pieces with one '/' unless the buffer already ends with
	 * '/', the piece starts with '/', or this is the first piece. Example: ("a", "b/", "c")
	 * becomes "a", then "a/b/", then "a/b/c".
	 */
	public static String buildPath(String... pieces)
	{
		StringBuffer buf = new StringBuffer();
		String cur = "";
		for(String s : pieces)
		{
			cur = s.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
			if(cur.startsWith("/") || buf.length() == 0 || buf.toString().endsWith("/")) buf.append(cur);
			else buf.append("/" + cur);
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns the part before the first ':' as the path, or the part after it as the name. No
	 * saved value gives null, and a value with no name part throws an index error that is
	 * swallowed, also giving null.
	 */
	public static String getStorageValue(Context c, boolean returnPath)
	{
		String result = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
	        String value = settings.getString("Storage-Info", null);
	        if(value != null) result = returnPath?value.split(":")[0]:value.split(":")[1];
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public static String[] getStorageParts(Context c)
	{
		String[] result = null;
		try
		{
			SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
	        String value = settings.getString("Storage-Info", null);
	        // Only a value that splits into exactly two parts is returned; anything else gives
	        // null.
	        if(value != null && value.split(":").length == 2) result = value.split(":");
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public static void setDefaultScreen(Context c, int val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putInt("Default-Screen", val);
        edit.apply();
	}
	
	public static int getDefaultScreen(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getInt("Default-Screen", 0);
	}
	
	public static void setAdultContent(Context c, boolean val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("Adult-Content", val);
        edit.apply();
	}
	
	public static boolean isAdultContent(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getBoolean("Adult-Content", false);
	}
	
	public static void setAutoDelete(Context c, boolean val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("Auto-Delete", val);
        edit.apply();
	}
	
	public static boolean isAutoDelete(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getBoolean("Auto-Delete", false);
	}
	
	public static void setZoomControls(Context c, boolean val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("Zoom-Controls", val);
        edit.apply();
	}
	
	public static boolean isZoomControls(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getBoolean("Zoom-Controls", false);
	}
	
	public static void setNotification(Context c, boolean val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("Notification", val);
        edit.apply();
	}
	
	public static boolean isNotification(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getBoolean("Notification", false);
	}

	public static void setReadMode(Context c, int mode)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putInt("Read-Mode", mode);
        edit.apply();
	}
	
	public static int getReadMode(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getInt("Read-Mode", 0);
	}
	
	public static void setAutoScroll(Context c, boolean val)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("Auto-Scroll", val);
        edit.apply();
	}
	
	public static boolean isAutoScroll(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        return settings.getBoolean("Auto-Scroll", false);
	}
	
	/**
	 * Returns the size of the sanitized path as text such as "12 MB". FileUtils.sizeOf sums a
	 * directory recursively, a missing path reports 0 bytes, and an error returns the empty
	 * string.
	 */
	public static String loadStorage(String name)
	{
		String result = "";
		String fileName = name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
		File sFile = new File(fileName);
		try
		{
            result = FileUtils.byteCountToDisplaySize(sFile.exists()? FileUtils.sizeOf(sFile) : 0);
   	     }
   	     catch(Exception e) 
   	     { 
   	    	e.printStackTrace(); 
			 if(e.getLocalizedMessage() != null) Log.e("loadStorage", e.getLocalizedMessage());
   	     }
		
		return result;
	}
	
	/**
	 * The command is fed through the su process's stdin. Closing the stream sends end of input so
	 * the shell runs it and exits. Output and errors are merged and fully read before waitFor, so
	 * a full pipe cannot stall the process.
	 */
	public static String runSuCommand(String command) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder().command("/system/xbin/su").redirectErrorStream(true).start();
		 
		OutputStream os = p.getOutputStream();
		os.write(command.getBytes());
		os.flush();
		os.close();
		BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer out = new StringBuffer();
		String line = null;
		while((line = reader.readLine()) != null)
		{
		    out.append(line + "\n");
		}
		p.waitFor();
		
		return out.toString();
	}
	
	@SuppressLint("SimpleDateFormat")
	public static boolean checkForNewChapters(String mangaName)
	{
		boolean result = false;
		Manga manga;
		try
		{
			// A manga already flagged as updated counts as updated
			result = true;
			// A missing record makes the next line throw, which the catch reports as no update.
			manga = MangaDatabase.getManga(mangaName);
			if(!manga.hasNewChapter)
			{
				Element body = Jsoup.connect(manga.url).timeout(20000).get().body();
				String latestUpdate = "", latestChapter = "";					
				
				// Search for updates directly from LireScan
				MangaCacheUtils.loadLirescanLinks();
				String link = "";
				for(String[] entry:MangaCacheUtils.lirescanLinks)
				{
					// Names are compared ignoring case, spaces and colons, so "One Piece: X"
					// matches an entry "One Piece X".
					if(entry[0].replaceAll("[ :]", "").equalsIgnoreCase(manga.name.replaceAll("[ :]", "")))
					{	
						link = entry[1];
						break;
					}
				}
				if(!link.isEmpty())
				{
					// The last option of the last select is taken as the newest chapter; it is
					// prefixed with the manga name to match how chapter titles are stored.
					Element ch = Jsoup.connect(link).timeout(20000).get().body().getElementsByTag("select").last().getElementsByTag("option").last();
					latestChapter = manga.name + " " + ch.ownText().trim();
				}
									
				// Falls back to the manga's own page only when no matching link was found, and
				// takes the update date and the first chapter link in its list.
				if(latestChapter.isEmpty())
				{
					latestUpdate = body.getElementsByClass("date-chapter-title-rtl").first().text();
					Element firstItem = body.getElementsByClass("chapters").first().getElementsByTag("li").first();
					latestChapter = firstItem.getElementsByTag("a").first().text().trim();
				}
				if(manga.chapters.size() > 0)
				{
					// Only the first stored chapter is compared, case-insensitively; a manga with
					// no stored chapters is never flagged here.
					if(!latestChapter.isEmpty() && !latestChapter.equalsIgnoreCase(manga.chapters.get(0).title))
					{
						manga.hasNewChapter = true;
					}
				}
				if(!latestUpdate.isEmpty()) manga.lastUpdate = latestUpdate;
				MangaDatabase.updateManga(manga);
				result = manga.hasNewChapter;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Only a 200 answer to a HEAD request counts, so a redirect reads as unreachable.
	 * setFollowRedirects is static and changes the default for every HttpURLConnection in the
	 * process.
	 */
	public static boolean isUrlReachable(String url)
	{
		boolean isReachable = false;
		try
		{
			HttpURLConnection.setFollowRedirects(false);
		    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		    con.setRequestMethod("HEAD");
		    isReachable = (con.getResponseCode() == 200);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	    return isReachable;
	}
	
	public static void loadLirescanLinks()
	{
		// Fetched only while the list is empty; a failed fetch leaves it empty, so the next call
		// tries again.
		if(lirescanLinks.size() == 0)
		{
			try
			{
				// Fill Lirescan Links 
				Document doc = Jsoup.connect("http://www.lirescan.net").timeout(20000).get();
				Element links = doc.body().getElementsByTag("select").first();
				for(Element link : links.getElementsByTag("option"))
				{
					// Option values are relative paths and are joined to the site root to make
					// each stored link absolute.
					String[] temp = {link.ownText().trim(), "http://www.lirescan.net" + link.attr("value")};
					lirescanLinks.add(temp);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uploads a copy of the preferences file under the given name. The new file is stored as
	 * "_tmp" first. Only after that succeeds is the current backup renamed to "_old" and the temp
	 * renamed to the live name. So a failed upload never replaces the last good backup.
	 */
	public static void uploadBackup(String path, String backup)
	{
		try
		{
			FTPClient client = new FTPClient();
			String address = "ftp.backup.example";
			String username = "user@backup.example";
			String password = "YOUR_FTP_PASSWORD";
			client.connect(address);
			client.setConnectTimeout(10 * 1000);
			
			if(client.login(username, password))
			{
				boolean result = false;
				client.enterLocalPassiveMode();
				client.setFileType(FTP.BINARY_FILE_TYPE);
				client.setDataTimeout(2 * 60 * 1000);
				
				// The preferences are copied to a temp file first, so the upload reads a fixed
				// snapshot while the live file may keep changing.
				File tempFile = File.createTempFile("MangaPreferences", "bak");
				FileUtils.copyFile(new File(backup), tempFile);
				FileInputStream fis = new FileInputStream(tempFile);
				result = client.storeFile("/MangaFrench/" + path + "_tmp.bak", fis);
				
				fis.close();
				if(result) 
				{
					Log.v("upload result", "succeeded");
					
					// Backup Old backup then prepare new backup
					client.rename("/MangaFrench/" + path + ".bak", 
							"/MangaFrench/" + path + "_old.bak");
					
					client.rename("/MangaFrench/" + path + "_tmp.bak", 
							"/MangaFrench/" + path + ".bak");
				}
				client.logout();
				client.disconnect();
				tempFile.delete();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns the backup text for the given name, or an empty string if the download fails;
	 * backupAsync passes the saved email here.
	 */
	public static String downloadBackup(String path)
	{
		String backup = "";
		String url = "http://backup.example/MangaDB/MangaFrench/" + path + ".bak";
		try
		{
			backup = IOUtils.toString(new URL(url), "UTF-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return backup;
	}
	
	/**
	 * An empty backup does nothing. migrateDatabase runs before the import so stored data is
	 * cleaned first, and the whole <string> lines with certain unwanted character sequences are
	 * dropped before XML parsing. With skipSettings true, the FAVORITES, DOWNLOAD and RECENT lists
	 * are not merged; manga entries are always imported.
	 */
	public static void importBackup(String backup, boolean skipSettings)
	{
		if(!backup.isEmpty())
		{
			migrateDatabase();
			
			String temp = backup.replaceAll("<string .*\ufffd\ufffd\ufffd\ufffd\ufffd.*\\n", "")
					.replaceAll("<string .*\u00d4\u00f8\u03a9.*\\n", "")
					.replaceAll("amp;amp;", "")
					.replaceAll("<string .*\\x00.*\\n","");
			
			Document doc = Jsoup.parse(temp, "utf-8", Parser.xmlParser());
			if(!skipSettings)
			{
				restoreList(doc, "FAVORITES");
				restoreList(doc, "DOWNLOAD");
				restoreList(doc, "RECENT");
			}
			
			// Only elements whose name attribute starts with "MANGA-" are imported as entries.
			Elements mangas = doc.getElementsByAttributeValueStarting("name", "MANGA-");
			for(Element manga : mangas)
			{
				String currentName = manga.attr("name");
				String currentValue = manga.html();
				currentName = currentName.replaceAll("\\x00", "").replaceAll("amp;amp;", "");
				currentValue = currentValue.replaceAll("\\x00", "").replaceAll("amp;amp;", "");
				
				// Records that MangaDatabase accepts as manga keys are parsed and stored there;
				// anything else is kept as a plain setting string.
				if(MangaDatabase.isMangaKey(currentName))
				{
					MangaDatabase.storeManga(MangaDatabase.parseManga(currentValue));
				}
				else MangaCacheUtils.getSettings().putString(currentName, currentValue);
				
				try
				{
					// Remove remnants of storage files
					ArrayList<String> queue = MangaCacheUtils.getSettings().getList("DOWNLOAD");
					// For an entry not in the DOWNLOAD list, pages of chapters marked downloaded
					// are cleared and the record is saved, so the app does not point at files this
					// device does not hold.
					if(!queue.contains(currentName))
					{
						Manga chaptersInfo = MangaDatabase.getManga(currentName);
						if(chaptersInfo != null)
						{
							boolean needsUpdate = false;
							for(Manga.Chapter c : chaptersInfo.chapters)
							{
								if(c.downloaded)
								{
									c.pages.clear();
									needsUpdate = true;
								}
							}
							if(needsUpdate) MangaDatabase.updateManga(chaptersInfo);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Items are split on a fixed three-character separator and appended only when missing, so
	 * stored order is kept and nothing local is removed.
	 */
	private static void restoreList(Document doc, String listName)
	{
		// Merge the backed-up list into the stored one
		if(doc.getElementsByAttributeValue("name", listName).size() != 0)
		{
			String listString = doc.getElementsByAttributeValue("name", listName).first().html();
			String[] listItems = TextUtils.split(listString, "\u201a\u2017\u201a");
			ArrayList<String> storedList = MangaCacheUtils.getSettings().getList(listName);
			
			for(String name : Arrays.asList(listItems))
			{
				if(!storedList.contains(name)) storedList.add(name);
			}
			MangaCacheUtils.getSettings().putList(listName, storedList);
		}
	}
	
	/**
	 * Needs a saved email; without one it does nothing. The task downloads the remote backup,
	 * imports it, then uploads this device's preferences, so the upload carries the merged result.
	 * The force flag also goes to importBackup as skipSettings.
	 */
	public static void backupAsync(final Activity owner, final boolean force)
	{
		Activity curOwner = null;
		// With no owner given, currentActivity is used, and it must then be non-null or the email
		// lookup throws.
		if(owner == null) curOwner = currentActivity;
		else curOwner = owner;
		final Activity backupOwner = curOwner;
		
		String email = curOwner.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).getString("Email", "");
		if(!email.isEmpty())
		{
			Runnable task = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{			
						SharedPreferences settings = backupOwner.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
						String data = downloadBackup(settings.getString("Email", ""));
						if(!data.isEmpty())	importBackup(data, force);
						MangaCacheUtils.uploadBackup(settings.getString("Email", ""), SettingsStore.getPreferencesPath(backupOwner));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			
			try
			{
				if(executor == null)executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
						2L, TimeUnit.MINUTES,
						new LinkedBlockingQueue<Runnable>());
				// A new backup is queued only while at most one task is active, unless forced;
				// otherwise the request is dropped, not deferred.
				if(executor.getActiveCount() <= 1 || force)
				{
					executor.execute(task);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always returns a Manga with at least the name set. Page details are fetched and saved only
	 * when the name exactly matches an entry in mangaList. A failure midway returns the partly
	 * filled object without saving it.
	 */
	public static Manga fetchMangaDetails(String name)
	{
		Manga manga = null;
		try
		{
			manga = new Manga();
			manga.name = name;
			
			Manga m = null;
			if(mangaList.size() > 0)
			{
				for(Manga listed : mangaList)
				{
					if(listed.name.contentEquals(name))
					{
						m = listed;
						break;
					}
				}
				
				if(m != null)
				{
					manga.url = m.url;
					Document doc = Jsoup.connect(manga.url).timeout(20000).get();
					Element body = doc.body();
					Element imageBox = body.getElementsByClass("manga-info").first();
					Element image = imageBox.getElementsByTag("img").first();
					Element summary = body.getElementById("synopsis");
					Elements details = body.getElementsByClass("det").first().getElementsByClass("line");
					
					String category = "None";
					String views = "0";
					
					for(Element detail : details)
					{
						String temp = detail.text();
						
						if(temp.startsWith("Vues"))
							views = detail.getElementsByClass("data").first().text();
						if(temp.startsWith("Auteur(s)"))
							detail.getElementsByClass("data").first().text();
						if(temp.startsWith("Genres"))
							category = detail.getElementsByClass("data").first().text();
					}
					
					// Keeps digits only, so "Vues : 12 345" becomes "12345" and then "12,345 vues"
					// (grouping follows the default locale). A line with no digits leaves "" and
					// Long.valueOf throws, which skips the save.
					views = views.replaceAll("[^\\d]", "");
					
					DecimalFormat formatter = new DecimalFormat("#,###,###");
					String formatted = formatter.format(Long.valueOf(views));
					
					String view = formatted + " vues";
					// Spaces are encoded so the URL can be requested, and relative image paths get
					// the catalog host prepended.
					String thumb = image.attr("src").trim().replaceAll(" ", "%20");
					String thumbUrl = thumb.startsWith("http") ? thumb : "https://www.mangakawaii.com" + thumb;
					String summ = summary!=null ? summary.text().trim() : "";
					
					if(!summ.isEmpty()) manga.summary = summ;
					if(!view.isEmpty()) manga.views = view;
					if(category != null && !category.isEmpty()) manga.category = category;
					manga.thumbnailUrl = thumbUrl;
					// A fresh details fetch clears the new-chapter flag before saving.
					manga.hasNewChapter = false;
					MangaDatabase.saveManga(manga);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return manga;
	}
	
	/**
	 * Computes a path's storage size off the UI thread, then shows it in the TextView. When a
	 * manga name is given, it also saves the size on that manga's record.
	 */
	public static class StorageInfoTask extends AsyncTask<String, Void, String>
	{
		private TextView textView;
		private String mangaName;
		
		public StorageInfoTask(TextView tv, String mangaName)
		{
			textView = tv;
			this.mangaName = mangaName;
		}
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		protected String loadStorageInfo(String... params)
		{
			return loadStorage(params[0]);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			return loadStorageInfo(params);
		}
		
		protected void showStorageInfo(final String info)
		{
			// An empty result means loadStorage failed, so neither the view nor the record is
			// touched.
			if(!info.isEmpty())
			{
				textView.setText(info);
				if(this.mangaName != null)
				{
					Manga manga = MangaDatabase.getManga(this.mangaName);
					if(manga != null)
					{
						manga.storageSize = info;
						MangaDatabase.saveManga(manga);
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			showStorageInfo(result);
		}
	}
	
	/**
	 * Shows how much of a manga has been read as a whole-number percentage, computed off the UI
	 * thread.
	 */
	public static class PercentTask extends AsyncTask<Manga, Void, String>
	{
		private TextView textView;
		
		public PercentTask(TextView tv)
		{
			textView = tv;
		}
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		/**
		 * Chapters with readState 0 are left out of the total, and only readState 2 counts as
		 * read. Example: states 0, 1, 2, 2 give total 3 and read 2, so 200 / 3 = 66 and "66%".
		 * Integer division truncates, and no counted chapters gives "0%".
		 */
		protected String computePercent(Manga...manga)
		{
			try
			{	
				// Compute reading percentage
				int read = 0, total = 0;
				Manga m = manga[0];
				if(m != null)
				{
					for(Manga.Chapter c : m.chapters)
					{
						if(c.readState != 0)
						{
							total++;
							if(c.readState == 2) read++;
						}
					}
				}
				if(total > 0) return (read * 100) / total + "%";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				 if(e.getLocalizedMessage() != null) Log.e("loadPercent", e.getLocalizedMessage());
			}
			return "0%";
		}
		
		protected void showPercent(String percent)
		{
			textView.setText(percent);
		}
		
		@Override
		protected String doInBackground(Manga...manga)
		{
			return computePercent(manga);
		}
		
		@Override
		protected void onPostExecute(String percent)
		{
			showPercent(percent);
		}
	}
}
