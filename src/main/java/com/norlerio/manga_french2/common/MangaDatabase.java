/*
 * Stores each manga as one JSON string in the settings store, under a fixed prefix plus the
 * manga's name. getManga reads and parses an entry, and storeManga serializes a manga and
 * overwrites its entry. saveManga reads the stored copy first, so a manga with only new details
 * keeps its chapters and user state.
 */
package com.norlerio.manga_french2.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Mangas are kept as JSON strings under "MANGA-" + name in the settings store,
// so that a backup of the store's file carries them.
public class MangaDatabase
{
	private static final String KEY_PREFIX = "MANGA-";
	
	public static boolean isMangaKey(String key)
	{
		return key.startsWith(KEY_PREFIX);
	}
	
	public static Manga getManga(String nameOrKey)
	{
		// Takes a full key as well as a bare name, so keys from getAll() can be passed straight
		// in; a name that itself starts with the prefix is treated as a key.
		String key = isMangaKey(nameOrKey) ? nameOrKey : KEY_PREFIX + nameOrKey;
		String value = MangaCacheUtils.getSettings().getString(key);
		// A missing key reads as empty, so null here means nothing is stored under that name.
		if(value.isEmpty()) return null;
		return parseManga(value);
	}
	
	public static void storeManga(Manga manga)
	{
		// If toJson fails it gives an empty string, and getManga then reads that entry as no
		// manga.
		MangaCacheUtils.getSettings().putString(KEY_PREFIX + manga.name, toJson(manga));
	}
	
	public static void updateManga(Manga manga)
	{
		storeManga(manga);
	}
	
	// Writes the given details without losing the chapters and user state stored under that name
	public static void saveManga(Manga manga)
	{
		Manga stored = getManga(manga.name);
		if(stored != null)
		{
			// Only an empty chapter list and a userState of 0 count as unset; a list with any
			// chapter replaces the stored one whole.
			if(manga.chapters.isEmpty()) manga.chapters.addAll(stored.chapters);
			if(manga.userState == 0) manga.userState = stored.userState;
		}
		storeManga(manga);
	}
	
	/**
	 * Missing fields fall back to optString's empty string, 0 or false; malformed JSON is logged,
	 * and whatever was read before the error is returned.
	 */
	public static Manga parseManga(String value)
	{
		Manga manga = new Manga();
		try
		{
			JSONObject json = new JSONObject(value);
			manga.name = json.optString("name");
			manga.url = json.optString("url");
			manga.summary = json.optString("summary");
			manga.views = json.optString("views");
			manga.category = json.optString("category");
			manga.thumbnailUrl = json.optString("thumbnailUrl");
			manga.lastUpdate = json.optString("lastUpdate");
			manga.storageSize = json.optString("storageSize");
			manga.userState = json.optInt("userState");
			manga.hasNewChapter = json.optBoolean("hasNewChapter");
			JSONArray chapters = json.optJSONArray("chapters");
			// The null test sits in the loop condition, so a manga with no chapters array parses
			// to an empty list.
			for(int i = 0; chapters != null && i < chapters.length(); i++)
			{
				JSONObject c = chapters.getJSONObject(i);
				Manga.Chapter chapter = new Manga.Chapter();
				chapter.title = c.optString("title");
				chapter.url = c.optString("url");
				chapter.downloaded = c.optBoolean("downloaded");
				chapter.readState = c.optInt("readState");
				JSONArray pages = c.optJSONArray("pages");
				for(int j = 0; pages != null && j < pages.length(); j++)
				{
					chapter.pages.add(pages.getString(j));
				}
				manga.chapters.add(chapter);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return manga;
	}
	
	private static String toJson(Manga manga)
	{
		try
		{
			JSONArray chapters = new JSONArray();
			for(Manga.Chapter c : manga.chapters)
			{
				chapters.put(new JSONObject().put("title", c.title).put("url", c.url)
						.put("downloaded", c.downloaded).put("readState", c.readState)
						.put("pages", new JSONArray(c.pages)));
			}
			return new JSONObject().put("name", manga.name).put("url", manga.url)
					.put("summary", manga.summary).put("views", manga.views)
					.put("category", manga.category).put("thumbnailUrl", manga.thumbnailUrl)
					.put("lastUpdate", manga.lastUpdate).put("storageSize", manga.storageSize)
					.put("userState", manga.userState).put("hasNewChapter", manga.hasNewChapter)
					.put("chapters", chapters).toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
