package com.evrorex.custommap.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrorex.service.util.ImageStatic;

/**
 * Resolves tile paths from a pattern and loads them through ImageStatic.
 */
class TileBitmapLoader
{
	private static BitmapFactory.Options OPTIONS;
	static
	{
		OPTIONS = new BitmapFactory.Options();
		OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	static String getBitmapPath(String filePattern, int xIndex, int yIndex)
	{
		// %row% takes xIndex and %col% takes yIndex: "d/map_125_%row%_%col%.png" with 2 and 3
		// gives "d/map_125_2_3.png".
		String path = filePattern.replace("%col%", "" + yIndex).replace("%row%", "" + xIndex);
		return path;
	}

	/**
	 * The method returns the bitmap associated with an indexed tile.
	 * 
	 * @param filePattern the path pattern with %row% and %col% placeholders
	 * @param xIndex the x index of the tile
	 * @param yIndex the y index of the tile
	 * @return the bitmap loaded from the resolved path
	 */
	static Bitmap getBitmap(String filePattern, int xIndex, int yIndex)
	{
		String path = getBitmapPath(filePattern, xIndex, yIndex);
		return ImageStatic.getInstance().getImage(path);
	}

}
