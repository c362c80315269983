package com.evrorex.custommap.map;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

/**
 * The booths of the exhibit floor map with the scale and offset they were placed with, and the
 * colours they are drawn in. normalColor1 holds six booth-type colours followed by the featured,
 * bookmarked and visited colours; normalColor2 the same slots for the second shade.
 */
public class ExhibitionConfig {

    private ArrayList<Exhibitor> exhibitors;
    private float scale;
    private Point offset;
    private int[] normalColor1 = new int[0];
    private int[] normalColor2 = new int[0];
    private int boxColor;
    private int textColor;

    public ExhibitionConfig(ArrayList<Exhibitor> exhibitors, float scale, Point offset) {
        this.exhibitors = exhibitors;
        this.scale = scale;
        this.offset = offset;
    }

    /**
     * The first booth, in list order, whose outline holds the point (in map pixels, like the
     * outlines). Null when no booth does.
     */
    public Exhibitor locate(int x, int y) {
        RectF bounds = new RectF();
        Region clip = new Region();
        Region region = new Region();

        for (Exhibitor exhibitor : exhibitors) {
            Path path = exhibitor.getPath();
            path.computeBounds(bounds, true);
            clip.set(new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
            region.setPath(path, clip);
            if (region.contains(x, y)) {
                return exhibitor;
            }
        }
        return null;
    }

    public ArrayList<Exhibitor> getExhibitors() {
        return exhibitors;
    }

    public float getScale() {
        return scale;
    }

    public int[] getNormalColor1() {
        return normalColor1;
    }

    public void setNormalColor1(int[] normalColor1) {
        this.normalColor1 = normalColor1;
    }

    public void setNormalColor2(int[] normalColor2) {
        this.normalColor2 = normalColor2;
    }

    public int getBoxColor() {
        return boxColor;
    }

    public void setBoxColor(int boxColor) {
        this.boxColor = boxColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
