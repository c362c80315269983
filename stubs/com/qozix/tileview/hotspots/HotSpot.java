// Stand-in for com.qozix.tileview.hotspots.HotSpot: TileView is served by no registry here (and the app uses
// members of a variant of it). Written from the app's callers, as part of a small working tile map.
package com.qozix.tileview.hotspots;

import android.graphics.Region;

/**
 * A tappable area of the map, in unscaled map coordinates: a Region, set with setPath(Path, clip).
 */
public class HotSpot extends Region {
    private HotSpotTapListener hotSpotTapListener;

    public interface HotSpotTapListener {
        /** x and y are the tap's position on the scaled map. */
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    public void setTag(Object tag) {
    }

    public HotSpotTapListener getHotSpotTapListener() {
        return hotSpotTapListener;
    }

    public void setHotSpotTapListener(HotSpotTapListener hotSpotTapListener) {
        this.hotSpotTapListener = hotSpotTapListener;
    }
}
