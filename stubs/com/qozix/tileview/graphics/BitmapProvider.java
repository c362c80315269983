// Stand-in for com.qozix.tileview.graphics.BitmapProvider: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Gives the bitmap of a tile, or null when there is none. Called off the UI thread.
 */
public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
