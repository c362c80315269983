/*
 * Models one booth of the floor map: feed values kept as strings, its box and flags as plain
 * fields, and an outline that calculatePath rebuilds from the coords string. The outline starts as
 * an empty list and an empty Path, so calculatePath has to run before ExhibitionConfig.locate,
 * which hit-tests each booth through getPath, can find this booth. The label size and the
 * featured, bookmarked and visited flags are left untouched when the outline is rebuilt.
 */
package com.evrorex.custommap.map;

import android.graphics.Path;
import android.graphics.PointF;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;

import java.util.ArrayList;

/**
 * One booth on the exhibit floor map, built by MapAsyncTask from a feed story. Its outline comes
 * from the story's "coords" ("x1,y1,x2,y2,..." in map units) and is turned into map pixels by
 * calculatePath; left/top/right/bottom are the booth box in the same pixels.
 */
public class Exhibitor {

    /**
     * Label size the text fitting in CustomMapView starts from; it only shrinks from there.
     */
    private static final int START_TEXT_SIZE = 40;

    private int index;
    private String boothId;
    private String boothNumber;
    private String boothTitle;
    private int boothType;
    private String company;
    private String website;
    private String phone;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String lx;
    private String ly;
    private String rx;
    private String ry;
    private String coords;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Starts empty rather than null, like path below, so getPoints and getPath can be read before
     * calculatePath without a null check.
     */
    private ArrayList<PointF> points = new ArrayList<PointF>();
    private Path path = new Path();
    /**
     * Only setCalculatedTextSize changes this; calculatePath leaves it alone, so a size fitted at
     * one scale stays until the caller sets a new one.
     */
    private int calculatedTextSize = START_TEXT_SIZE;
    private boolean featured;
    private boolean bookmarked;
    private boolean visited;
    private boolean selected;
    private FeedStoryModel story;
    private Module module;

    public Exhibitor() {
    }

    /**
     * Reads the coords as x,y pairs and builds the outline from them: each point is
     * (value + offset) * scale, like the booth box. Numbers that do not parse count as 0, and an odd
     * last number is ignored.
     */
    public void calculatePath(float scale, float offsetX, float offsetY) {
        // New objects on every call, so a second call with a different scale replaces the outline
        // instead of adding to it; a list or Path fetched earlier through the getters keeps the
        // old outline.
        points = new ArrayList<PointF>();
        path = new Path();

        // Null or blank coords leave the fresh empty outline, which gives an empty region in
        // ExhibitionConfig.locate, so this booth is never hit.
        if (coords == null || coords.trim().length() == 0) {
            return;
        }

        // Splits on any run of commas and whitespace, so "10, 20  30,40" gives four values;
        // trimming first keeps leading spaces from producing an empty first value.
        String[] values = coords.trim().split("[,\\s]+");
        // Example: with scale 2 and offsets 5 and -5, coords "10,20" give the point ((10+5)*2,
        // (20-5)*2) = (30, 30); with "10,20,30" the loop stops after the first pair because 2 + 1
        // is not below 3.
        for (int i = 0; i + 1 < values.length; i += 2) {
            float x = (MapUtil.convertFloat(values[i], 0) + offsetX) * scale;
            float y = (MapUtil.convertFloat(values[i + 1], 0) + offsetY) * scale;
            points.add(new PointF(x, y));
        }

        // The first point starts the contour and every later point draws a straight edge from the
        // one before it.
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        // Closing adds the edge from the last point back to the first; with no points nothing is
        // added, so the Path stays empty.
        if (points.size() > 0) {
            path.close();
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBoothId(String boothId) {
        this.boothId = boothId;
    }

    public String getBoothNumber() {
        return boothNumber;
    }

    public void setBoothNumber(String boothNumber) {
        this.boothNumber = boothNumber;
    }

    public String getBoothTitle() {
        return boothTitle;
    }

    public void setBoothTitle(String boothTitle) {
        this.boothTitle = boothTitle;
    }

    public int getBoothType() {
        return boothType;
    }

    public void setBoothType(int boothType) {
        this.boothType = boothType;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getLx() {
        return lx;
    }

    public void setLx(String lx) {
        this.lx = lx;
    }

    public String getLy() {
        return ly;
    }

    public void setLy(String ly) {
        this.ly = ly;
    }

    public String getRx() {
        return rx;
    }

    public void setRx(String rx) {
        this.rx = rx;
    }

    public String getRy() {
        return ry;
    }

    public void setRy(String ry) {
        this.ry = ry;
    }

    public void setCoords(String coords) {
        this.coords = coords;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /**
     * The outline points in map pixels, set by calculatePath.
     */
    public ArrayList<PointF> getPoints() {
        // Returns the booth's own list, so changes made by a caller alter this outline until
        // calculatePath replaces it.
        return points;
    }

    /**
     * The outline in map pixels, set by calculatePath; empty before.
     */
    public Path getPath() {
        return path;
    }

    public int getCalculatedTextSize() {
        return calculatedTextSize;
    }

    public void setCalculatedTextSize(int calculatedTextSize) {
        this.calculatedTextSize = calculatedTextSize;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isSelected() {
        return selected;
    }

    public FeedStoryModel getStory() {
        return story;
    }

    public void setStory(FeedStoryModel story) {
        this.story = story;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
}
