/*
 * Picks which PDF pages a thumbnail bar shows so each thumbnail sits over the seekbar position of
 * its page. The constructor measures the seekbar, splits it into one pixel range per thumbnail,
 * places one tick per page, and maps each range to the page whose tick is nearest the range's
 * middle; the first and last ranges take the first and last page. onBindViewHolder and
 * getItemCount use that mapping only when there are fewer thumbnails than pages, and otherwise
 * show every page in order.
 */
package com.evrorex.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.widget.SeekBar;

import com.evrorex.R;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfThumbnailBarRVAdapter extends PdfThumbnailRVAdapter {
    private int thumbnailCount;
    private ArrayList<Integer> indexes;

    public PdfThumbnailBarRVAdapter(Context context, SeekBar pdfThumbnailSeekbar, PdfDocument pdfDocument, File file, int thumbnailCount) {
        super(context, pdfDocument, file);
        this.thumbnailCount = thumbnailCount;
        indexes = new ArrayList<>();
        int pageCount = pdfiumCore.getPageCount(pdfDocument);

        // Get thumb tick positions
        float seekbarWidth = (float) (pdfThumbnailSeekbar.getWidth() - (pdfThumbnailSeekbar.getPaddingLeft() * 2));
        float thumbTickDiff = seekbarWidth / (float)pageCount;

        // Get thumbnail position range
        int thumbnailWidth = (int) context.getResources().getDimension(R.dimen.pdf_thumbnail_width);
        int padding = pdfThumbnailSeekbar.getPaddingLeft();
        ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
        // The first range ends at thumbnailWidth minus padding, middle ones are thumbnailWidth
        // wide, and the last is padding wide. Example: seekbar 1000, padding 20, 48 pages (a tick
        // every 20), width 100 and 5 thumbnails give 0–80, 80–180, 180–280, 280–380 and 380–400.
        for (int i = 0; i < thumbnailCount; i++) {
            if (i == 0) {
                Pair<Integer, Integer> range = new Pair<>(0, thumbnailWidth - padding);
                ranges.add(range);
            } else if (i == thumbnailCount - 1) {
                Pair<Integer, Integer> lastRange = ranges.get(ranges.size() - 1);
                Pair<Integer, Integer> range = new Pair<>(lastRange.second, lastRange.second + padding);
                ranges.add(range);
            } else {
                Pair<Integer, Integer> lastRange = ranges.get(ranges.size() - 1);
                Pair<Integer, Integer> range = new Pair<>(lastRange.second, lastRange.second + thumbnailWidth);
                ranges.add(range);
            }
        }

        // Align thumbnail positions
        ArrayList<Float> thumbTickPositions = new ArrayList<>();
        float thumbTickPosition = 0;
        for (int i = 0; i < pageCount; i++) {
            thumbTickPositions.add(thumbTickPosition);
            thumbTickPosition += thumbTickDiff;
        }

        for (Pair<Integer, Integer> r : ranges) {
            if (ranges.indexOf(r) == 0) {
                indexes.add(0);
                continue;
            }
            if (ranges.indexOf(r) == ranges.size() - 1) {
                indexes.add(pageCount - 1);
                continue;
            }

            // Get the center
            float mid = (float) (r.first + (thumbnailWidth / 2));
            float closest = closest(mid, thumbTickPositions);

            for (float n : thumbTickPositions) {
                if (n == closest) {
                    indexes.add(thumbTickPositions.indexOf(n));
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PdfThumbnailRVAdapter.ViewHolder holder, int position) {
        int pageCount = pdfiumCore.getPageCount(pdfDocument);
        if (thumbnailCount < pageCount) {
            holder.setImage(indexes.get(position));
        } else {
            holder.setImage(position);
        }
    }

    @Override
    public int getItemCount() {
        int pageCount = pdfiumCore.getPageCount(pdfDocument);
        if (thumbnailCount < pageCount) {
            return this.thumbnailCount;
        }
        return pageCount;
    }

    /**
     * Returns the list value nearest to of, keeping the earlier one on ties; an empty list returns
     * of itself.
     */
    private float closest(float of, List<Float> in) {
        float min = Integer.MAX_VALUE;
        float closest = of;
        for (float v : in) {
            final float diff = Math.abs(v - of);

            if (diff < min) {
                min = diff;
                closest = v;
            }
        }
        return closest;
    }
}
