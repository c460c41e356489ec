/*
 * Thin wrapper over one private SharedPreferences file. Reads default to empty or 0 instead of
 * null, and every write commits at once. Lists are stored as one string joined on a fixed
 * separator.
 */
package com.norlerio.manga_french2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsStore
{
	private static final String NAME = "MangaPreferences";
	// The separator that MangaCacheUtils.restoreList splits a backup's lists on
	private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
	
	private SharedPreferences prefs;
	
	public SettingsStore(Context c)
	{
		prefs = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
	
	public static String getPreferencesPath(Context c)
	{
		// The XML file Android keeps these preferences in, so a backup can upload the whole store
		// as one file.
		return new File(c.getApplicationInfo().dataDir, "shared_prefs/" + NAME + ".xml").getPath();
	}
	
	public String getString(String key)
	{
		return prefs.getString(key, "");
	}
	
	// commit, not apply: a backup reads the file right after a change
	public void putString(String key, String value)
	{
		prefs.edit().putString(key, value).commit();
	}
	
	public float getFloat(String key)
	{
		return prefs.getFloat(key, 0);
	}
	
	public void putFloat(String key, float value)
	{
		prefs.edit().putFloat(key, value).commit();
	}
	
	public void remove(String key)
	{
		prefs.edit().remove(key).commit();
	}
	
	public Map<String, ?> getAll()
	{
		// Copied, so callers can remove keys while they iterate, as the backup test does.
		return new HashMap<String, Object>(prefs.getAll());
	}
	
	public ArrayList<String> getList(String key)
	{
		// Wrapped in an ArrayList so callers can add to the result, which Arrays.asList alone
		// would refuse.
		return new ArrayList<String>(Arrays.asList(TextUtils.split(getString(key), LIST_SEPARATOR)));
	}
	
	public void putList(String key, List<String> list)
	{
		putString(key, TextUtils.join(LIST_SEPARATOR, list));
	}
}
