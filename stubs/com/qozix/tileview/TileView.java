// Stand-in for com.qozix.tileview.TileView: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ScalingLayout;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A zoomable, scrollable map of a set size. It draws the tiles of the detail level that suits the
 * scale, asked of the bitmap provider for the visible cells; above them the views added with
 * addScalingViewGroup, drawn at the map's scale; and above those the markers. A tap goes to the
 * last-added hot spot that contains it.
 */
public class TileView extends ZoomPanLayout {
    private final ScalingLayout scalingLayout;
    private final MarkerLayout markerLayout;
    /** In ascending order of scale. */
    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final List<HotSpot> hotSpots = new ArrayList<>();
    private BitmapProvider bitmapProvider;
    /** The bitmaps and pending requests of the detail level drawn, by "column_row". */
    private DetailLevel drawnLevel;
    private final Map<String, Bitmap> tileBitmaps = new HashMap<>();
    private final Set<String> requestedTiles = new HashSet<>();
    private final RectF tileRect = new RectF();

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        scalingLayout = new ScalingLayout(context);
        addView(scalingLayout);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    /**
     * A grid of tiles of tileWidth x tileHeight pixels covering the map at detailScale; data is
     * handed to the bitmap provider with each tile.
     */
    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        DetailLevel level = new DetailLevel(detailScale, data, tileWidth, tileHeight);
        int i = 0;
        while (i < detailLevels.size() && detailLevels.get(i).scale < detailScale) {
            i++;
        }
        detailLevels.add(i, level);
        invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        drawnLevel = null;
        invalidate();
    }

    public ScalingLayout getScalingLayout() {
        return scalingLayout;
    }

    /** The layout is drawn at the map's scale and works in unscaled map coordinates. */
    public void addScalingViewGroup(ScalingLayout scalingLayout) {
        this.scalingLayout.addView(scalingLayout);
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    /**
     * Places the view at the unscaled point, offset by the anchors times its size (-0.5, -1 puts
     * its bottom centre on the point; a null anchor is 0).
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        MarkerLayoutParams markerParams = new MarkerLayoutParams(params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                x, y, anchorX != null ? anchorX : 0, anchorY != null ? anchorY : 0);
        markerLayout.addView(view, markerParams);
        return view;
    }

    @Override
    protected void onScaleChanged(float scale) {
        scalingLayout.setScale(scale);
        markerLayout.requestLayout();
    }

    /** The tap's point on the unscaled map is tested against the hot spots. */
    @Override
    protected void onTap(int x, int y) {
        int scaledX = x + getScrollX();
        int scaledY = y + getScrollY();
        float scale = getScale();
        if (scale <= 0) {
            return;
        }
        int mapX = Math.round(scaledX / scale);
        int mapY = Math.round(scaledY / scale);
        for (int i = hotSpots.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = hotSpots.get(i);
            if (hotSpot.contains(mapX, mapY)) {
                if (hotSpot.getHotSpotTapListener() != null) {
                    hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, scaledX, scaledY);
                }
                return;
            }
        }
    }

    /** The smallest detail level at or above the scale, else the largest one. */
    private DetailLevel getDetailLevel(float scale) {
        DetailLevel chosen = null;
        for (DetailLevel level : detailLevels) {
            chosen = level;
            if (level.scale >= scale) {
                break;
            }
        }
        return chosen;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = getScale();
        DetailLevel level = getDetailLevel(scale);
        if (level == null || bitmapProvider == null || scale <= 0) {
            return;
        }
        if (level != drawnLevel) {
            drawnLevel = level;
            tileBitmaps.clear();
            requestedTiles.clear();
        }
        // A tile pixel is scale / level.scale view pixels.
        float ratio = scale / level.scale;
        float cellWidth = level.tileWidth * ratio;
        float cellHeight = level.tileHeight * ratio;
        int columns = (int) Math.ceil(getBaseWidth() * level.scale / level.tileWidth);
        int rows = (int) Math.ceil(getBaseHeight() * level.scale / level.tileHeight);
        int firstColumn = Math.max(0, (int) (getScrollX() / cellWidth));
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) / cellWidth));
        int firstRow = Math.max(0, (int) (getScrollY() / cellHeight));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / cellHeight));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                String key = column + "_" + row;
                Bitmap bitmap = tileBitmaps.get(key);
                if (bitmap != null) {
                    // Edge tiles may be smaller than the others.
                    tileRect.set(column * cellWidth, row * cellHeight,
                            column * cellWidth + bitmap.getWidth() * ratio, row * cellHeight + bitmap.getHeight() * ratio);
                    canvas.drawBitmap(bitmap, null, tileRect, null);
                } else if (requestedTiles.add(key)) {
                    requestTile(level, column, row, key);
                }
            }
        }
    }

    /** Asks the provider off the UI thread; a tile without a bitmap is asked again on a later draw. */
    private void requestTile(final DetailLevel level, int column, int row, final String key) {
        final BitmapProvider provider = bitmapProvider;
        final Tile tile = new Tile(column, row, level.data);
        final Context context = getContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = provider.getBitmap(tile, context);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (level != drawnLevel) {
                            return;
                        }
                        if (bitmap == null) {
                            requestedTiles.remove(key);
                        } else {
                            tileBitmaps.put(key, bitmap);
                            invalidate();
                        }
                    }
                });
            }
        });
    }

    private static class DetailLevel {
        final float scale;
        final Object data;
        final int tileWidth;
        final int tileHeight;

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private static class MarkerLayoutParams extends ViewGroup.LayoutParams {
        final double x;
        final double y;
        final float anchorX;
        final float anchorY;

        MarkerLayoutParams(int width, int height, double x, double y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    /** Lays the markers out at their points times the current scale; their size is not scaled. */
    private class MarkerLayout extends ViewGroup {
        MarkerLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            float scale = getScale();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerLayoutParams params = (MarkerLayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int left = (int) Math.round(params.x * scale + params.anchorX * width);
                int top = (int) Math.round(params.y * scale + params.anchorY * height);
                child.layout(left, top, left + width, top + height);
            }
        }
    }
}
