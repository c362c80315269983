package com.evrorex.custommap.map;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The tile mapper is responsible for mapping module configuration to tile based bitmap resources, and loading those
 * bitmaps.
 */
public class TileMapper
{

	/**
	 * Holds at most 200 bitmaps, keyed by resolved tile path.
	 */
	private LruCache<String, Bitmap> memcache;
	private static TileMapper instance = new TileMapper();

	private TileMapper()
	{
		this.memcache = new LruCache<String, Bitmap>(200);
	}

	/**
	 * Single shared instance, created eagerly at class load.
	 */
	public static TileMapper getInstance()
	{
		return instance;
	}

	/**
	 * The method returns the bitmap for the tile at the given indices.
	 * 
	 * @param filePattern the path pattern with %row% and %col% placeholders
	 * @param xIndex the x index of the tile
	 * @param yIndex the y index of the tile
	 * @return the bitmap loaded for the tile
	 */
	Bitmap getBitmap(String filePattern, int xIndex, int yIndex)
	{
		Bitmap bitmap = TileBitmapLoader.getBitmap(filePattern, xIndex, yIndex);
		return bitmap;
	}

	public void remove(String filePattern, int xIndex, int yIndex)
	{
		// The key is the resolved path, so the same pattern and indices as getBitmap address the
		// same entry.
		String key = TileBitmapLoader.getBitmapPath(filePattern, xIndex, yIndex);
		memcache.remove(key);
	}

}
