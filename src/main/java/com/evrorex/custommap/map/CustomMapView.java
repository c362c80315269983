/*
 * Draws exhibition booths as filled polygons on a tile-view ScalingLayout, scaling each booth's
 * path by the view's scale and writing its booth number and company as a centered label. The
 * constructor and setConfig make one fill Paint for each entry in the config's normal color array.
 * Each onDraw goes through the exhibitors, skips those whose unscaled path bounds miss the view's
 * own bounds, chooses a paint index from booth type and status flags, and shrinks the label until
 * its wrapped height fits the booth. The text size it settles on is saved on the exhibitor, so
 * later frames start from that size.
 */
package com.evrorex.custommap.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.math.MathUtils;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.qozix.tileview.widgets.ScalingLayout;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class CustomMapView extends ScalingLayout {
    /**
     * Static, so every instance shares this one transparent drawable.
     */
    private static ColorDrawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);


    /**
     * Zoom factor that multiplies booth coordinates when drawing. mapScale comes from the config
     * and only affects label size.
     */
    private float scale = 1;
    private float mapScale = 1;



    private ExhibitionConfig config = new ExhibitionConfig(new ArrayList<Exhibitor>(), 1, new Point(0, 0));

    private Paint borderPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private TextPaint markPaint = new TextPaint();
    private ArrayList<Paint> paints = new ArrayList<>();

    private Rect bounds = new Rect();
    private Rect textBounds = new Rect();
    private Rect markBounds = new Rect();
    private Matrix matrix = new Matrix();
    private Path path = new Path();
    private RectF boundsF = new RectF();

    private int[] lighterColor;
    private int[] darkerColor;


    public CustomMapView(Context context, ExhibitionConfig config, int scale) {
        super(context);

        // A ViewGroup skips onDraw unless this flag is cleared, so without this line no booths
        // would be drawn.
        setWillNotDraw( false );

        this.scale = scale;
        this.config = config;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ViewCompat.setBackground(this, backgroundDrawable);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(config.getBoxColor());

        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setARGB(120,255,0,0);
        selectedPaint.setStrokeWidth(6F);
        selectedPaint.setAntiAlias(true);

        textPaint.setColor(config.getTextColor());
        textPaint.setAntiAlias(true);

        markPaint.setColor(0x44000000);
        markPaint.setTextSize(100);

        // These arrays and the paints list follow the indices of normalColor1. drawExhibitorPoly3
        // uses the last three indices for the featured, bookmarked and visited states.
        lighterColor = new int[config.getNormalColor1().length];
        darkerColor  = new int[config.getNormalColor1().length];

        mapScale = config.getScale();

        for(int i = 0; i < config.getNormalColor1().length; i++) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            int boothColor1 = config.getNormalColor1()[i];

            paint.setColor(boothColor1);
            paint.setDither(true);
            paints.add(paint);

            // For example, a color with red 100 gives red 200 when shaded by 2F and red 50 when
            // shaded by 0.5F.
            lighterColor[i] = shade(boothColor1, 2F);
            darkerColor[i]  = shade(boothColor1, 0.5F);
        }
    }

    public float getScale() {
        return scale;
    }

    /**
     * Changing the zoom invalidates the view, while setMapScale below only stores the value and
     * does not trigger a redraw.
     */
    public void setScale(float scale) {
        this.scale = scale;

        redraw();
    }

    public float getMapScale() {
        return mapScale;
    }

    public void setMapScale(float mapScale) {
        this.mapScale = mapScale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawExhibitors(canvas);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Works out how much the text could grow to fit the box: the smaller of box width over text
     * width and box height over text height, multiplied by 0.9. For example, a 200x50 box and
     * 100x20 text give min(2, 2.5) × 0.9 = 1.8. With reverse set, the box's sides are swapped, as
     * for rotated text. Text with a zero width or height, such as an empty string, gives 0. The
     * given bounds Rect is overwritten with the text bounds.
     */
    private float getExpansionRatio(String text, TextPaint paint, int left, int top, int right, int bottom, boolean reverse, Rect bounds) {
        paint.getTextBounds(text, 0, text.length(), bounds);

        float a = right - left;
        float b = bottom - top;
        float A = bounds.width();
        float B = bounds.height();

        if(reverse) {
            b = right - left;
            a = bottom - top;
            A = bounds.width();
            B = bounds.height();
        }

        if( A > 0 && B > 0) {
            return Math.min( a / A, b / B) * 0.9F;
        }

        return 0;
    }

    private void drawExhibitors(Canvas canvas) {
        if (canvas == null) return;



        // x and y are both 0, so the area is simply the view's own bounds in its parent divided by
        // scale. For example, right 1000 at scale 2 gives max_x 500 in map coordinates.
        int x, y = 0;
        x = 0;
        int min_x = Math.round((this.getLeft() + x) / scale);
        int max_x = Math.round((this.getRight() + x) / scale);
        int min_y = Math.round((this.getTop() + y) / scale);
        int max_y = Math.round((this.getBottom() + y) / scale);
        RectF outerBounds = new RectF(min_x, min_y, max_x, max_y);

        textPaint.setTypeface(Typeface.DEFAULT);
        markPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Set once per frame. It is then applied to every exhibitor path in drawExhibitorPoly3.
        matrix.setScale(scale, scale);

        for(Exhibitor exhibitor : config.getExhibitors()) {
            drawExhibitorPoly3(canvas, exhibitor, outerBounds);
        }
    }

    /**
     * Only the four corners are tested, and all four must fall inside the booth polygon.
     */
    private boolean pathContainsBounds(Exhibitor exhibitor, RectF bounds) {
        if(        pathContainsPoint( exhibitor.getPoints(), new PointF( bounds.left,  bounds.top))
                && pathContainsPoint( exhibitor.getPoints(), new PointF( bounds.left,  bounds.bottom))
                && pathContainsPoint( exhibitor.getPoints(), new PointF( bounds.right, bounds.top))
                && pathContainsPoint( exhibitor.getPoints(), new PointF( bounds.right, bounds.bottom)) ) {

            return true;
        }

        return false;
    }

    /**
     * Even-odd ray casting. Each polygon edge that a rightward horizontal ray from the test point
     * crosses flips the result. Polygon points are multiplied by scale, so the test point must
     * already be in scaled coordinates. The first test excludes horizontal edges, which keeps the
     * division from using a zero height. An empty list returns false.
     */
    public boolean pathContainsPoint(ArrayList<PointF> path, PointF test) {

        int i;
        int j;
        boolean result = false;
        for (i = 0, j = path.size() - 1; i < path.size(); j = i++) {
            if ((path.get(i).y * scale > test.y) != (path.get(j).y * scale > test.y) &&
                    (test.x < (path.get(j).x * scale - path.get(i).x * scale) * (test.y - path.get(i).y * scale) /
                            (path.get(j).y * scale - path.get(i).y * scale) + path.get(i).x * scale)) {
                result = !result;
            }
        }
        return result;
    }



    private void drawExhibitorPoly3(Canvas canvas, Exhibitor exhibitor, RectF outerBounds) {
        // The bounds are taken from the unscaled path so they can be compared with outerBounds,
        // which is also in map units.
        exhibitor.getPath().computeBounds(boundsF, true);


        if(RectF.intersects(boundsF, outerBounds)) {
            // Writes into the shared path field, which each booth reuses instead of allocating a
            // new Path.
            exhibitor.getPath().transform(matrix, path);

            bounds.left   = Math.round(boundsF.left   * scale);
            bounds.top    = Math.round(boundsF.top    * scale);
            bounds.right  = Math.round(boundsF.right  * scale);
            bounds.bottom = Math.round(boundsF.bottom * scale);

            // Booth types start at 1 while color indices start at 0. The flags are checked in
            // order, so visited wins over bookmarked, which wins over featured. With 8 colors, for
            // example, featured uses 5, bookmarked 6 and visited 7. Any index out of range, such
            // as booth type 0 giving -1, falls back to 0.
            int color = exhibitor.getBoothType() - 1;

            if (exhibitor.isFeatured()) {
                color = config.getNormalColor1().length - 3;
            }

            if (exhibitor.isBookmarked()) {
                color = config.getNormalColor1().length - 2;
            }

            if (exhibitor.isVisited()) {
                color = config.getNormalColor1().length - 1;
            }

            if(color < 0 || color >= config.getNormalColor1().length) {
                color = 0;
            }

            Paint paint = paints.get(color);
            if(paint != null) {

                int boothColor1 = config.getNormalColor1()[color];
                paint.setColor(boothColor1);

                canvas.drawPath(path, paint);

                canvas.drawPath(path, exhibitor.isSelected() ? selectedPaint : borderPaint);

                int textSize = exhibitor.getCalculatedTextSize();

                StaticLayout staticLayoutText = null;
                StaticLayout staticLayoutStrokeText = null;

                boolean done = false;

                // Starting from the cached size, the size drops by 1 until the layout height is
                // below heightToCheck or the size reaches 1. If the label never fits, the layout
                // kept is the one built at size 2, and 1 is stored. If the cached size starts at 1
                // or below, no layout is built and no label is drawn.
                while (!done && textSize > 1) {
                    String boothNumber = exhibitor.getBoothNumber();
                    String company = exhibitor.getCompany();
                    String text;
                    if(company.equals(boothNumber)) {
                        text = boothNumber;
                    } else {
                        text = boothNumber + " - " + company;
                    }

                    // Shrink the text on maps scaled above 1, with the divisor capped at 2.5.
                    float adjustedTextSize = textSize;
                    if(mapScale > 1) {
                        // For example, mapScale 4 and textSize 30 give 30 / 2.5 = 12.
                        adjustedTextSize = textSize / MathUtils.clamp(mapScale, 0f, 2.5f);
                    }

                    textPaint.setTextSize(adjustedTextSize);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setAntiAlias(true);


                    TextPaint strokePaint = new TextPaint();
                    strokePaint.setTextSize(adjustedTextSize);
                    strokePaint.setColor(Color.BLACK);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setAntiAlias(true);
                    // The outline width is 2% of the text size, so size 20 gives 0.4 px.
                    strokePaint.setStrokeWidth(adjustedTextSize * 0.02f);


                    // Both layouts wrap at the booth's scaled width with the same text and
                    // alignment, so the outline lines up exactly with the fill.
                    staticLayoutText = new StaticLayout(text, textPaint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
                    staticLayoutStrokeText = new StaticLayout(text, strokePaint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

                    // This leaves a 5 px margin. For booths 10 px tall or less the margin would
                    // leave almost nothing, so the full height is used instead. For example,
                    // height 8 gives 3, which is not above 5, so 8 is used.
                    float heightToCheck = bounds.height() - 5;
                    if (heightToCheck <= 5) heightToCheck = bounds.height();

                    if (staticLayoutText.getHeight() < heightToCheck) {
                        done = true;
                    }

                    if (!done) {
                        textSize--;
                    }

                    // Saving the fitted size means later frames start at the size that already
                    // fits and skip the shrinking steps.
                    exhibitor.setCalculatedTextSize(textSize);
                }

                if(staticLayoutText != null) {
                    Rect textHeightRect = new Rect();
                    staticLayoutText.getLineBounds(0, textHeightRect);

                    float textHeight = textHeightRect.height();
                    int numberOfTextLines = staticLayoutText.getLineCount();
                    // Centers the label block on the line height of its first line. For example,
                    // center 100 with 2 lines of 20 px gives a top of 80.
                    float textYCoordinate = bounds.exactCenterY() - (numberOfTextLines * textHeight / 2);
                    // The layout is as wide as the booth and centers each line itself, so it is
                    // placed at the booth's left edge.
                    float textXCoordinate = bounds.left;

                    canvas.save();
                    canvas.translate(textXCoordinate, textYCoordinate);
                    staticLayoutText.draw(canvas);
                    // The outline is drawn after the fill so it sits on top of the white letters.
                    staticLayoutStrokeText.draw(canvas);
                    canvas.restore();
                }

            }

        }

    }

    /**
     * Rebuilds only the fill paints from the new colors. The border and text colors and mapScale
     * set in the constructor keep their values.
     */
    public void setConfig(ExhibitionConfig config) {
        this.config = config;

        paints.clear();
        for(int i = 0; i < config.getNormalColor1().length; i++) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(config.getNormalColor1()[i]);
            paint.setDither(true);
            paints.add(paint);
        }

        redraw();
    }

    public void redraw() {
        this.invalidate();
    }

    /**
     * Multiplies each RGB channel by factor and caps it at 255. The input alpha is dropped and the
     * result is always fully opaque. For example, 0x804020 by 2 gives red 255 (256 capped), green
     * 128 and blue 64.
     */
    public int shade(int color, float factor) {
        float r = (float)Color.red(color)   / 255.0f;
        float g = (float)Color.green(color) / 255.0f;
        float b = (float)Color.blue(color)  / 255.0f;

        int rn = Math.min(Math.round(r * factor * 255), 255);
        int gn = Math.min(Math.round(g * factor * 255), 255);
        int bn = Math.min(Math.round(b * factor * 255), 255);

        return Color.argb(0xFF, rn, gn, bn);
    }

}
