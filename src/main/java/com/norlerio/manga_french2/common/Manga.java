/*
 * Plain data for one manga and its chapters, as MangaDatabase writes it to JSON and reads it back;
 * the strings start out empty.
 */
package com.norlerio.manga_french2.common;

import java.util.ArrayList;
import java.util.List;

public class Manga
{
	public String name = "", url = "", summary = "", views = "", category = "", thumbnailUrl = "", lastUpdate = "", storageSize = "";
	public int userState = 0;
	public boolean hasNewChapter = false;
	public List<Chapter> chapters = new ArrayList<Chapter>();
	
	public static class Chapter
	{
		public String title = "", url = "";
		public List<String> pages = new ArrayList<String>();
		public boolean downloaded = false;
		// 0: unread, 1: started, 2: read
		public int readState = 0;
	}
}
