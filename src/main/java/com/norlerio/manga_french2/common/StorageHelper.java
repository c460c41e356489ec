/*
 * Pairs a storage folder's path with a display label; the path is fixed once the pair is built.
 */
package com.norlerio.manga_french2.common;

public class StorageHelper
{
	public static class StorageLocation
	{
		public String name;
		private String path;
		
		public StorageLocation(String path, String name)
		{
			this.path = path;
			this.name = name;
		}
		
		public String getPath()
		{
			return path;
		}
	}
}
