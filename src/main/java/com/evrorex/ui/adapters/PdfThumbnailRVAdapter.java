/*
 * Feeds a RecyclerView with one thumbnail cell per page of a PDF. The item count comes from
 * PdfiumCore's page count for the passed-in document, while each bitmap is requested from
 * PdfThumbnailHelper using the file. An optional Configurator, set after construction, customises
 * inflated views, thumbnail height and effect, placeholder display and page clicks. With none set,
 * cells use a 50 dp height and no effect, and clicks do nothing. On each bind the placeholder is
 * shown first when requested, then hidden when the helper's listener delivers the bitmap.
 */
package com.evrorex.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.util.PdfThumbnailHelper;
import com.barteksc.pdfviewer.util.Util;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

public class PdfThumbnailRVAdapter extends RecyclerView.Adapter<PdfThumbnailRVAdapter.ViewHolder> {

    protected Context context;
    protected File file;
    protected PdfiumCore pdfiumCore;
    protected PdfDocument pdfDocument;
    private Configurator configurator;

    public PdfThumbnailRVAdapter(Context context, PdfDocument pdfDocument, File file) {
        this.context = context;
        this.file = file;
        this.pdfDocument = pdfDocument;
        // A separate PdfiumCore is built here only to count the document's pages; thumbnails are
        // requested through the helper using the file.
        this.pdfiumCore = new PdfiumCore(context);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.pdf_thumbnail, parent, false);
        // configureView runs once per inflated view, not on every bind, so anything that depends
        // on the page belongs in setImage.
        if(configurator != null) {
            configurator.configureView(v);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The adapter position is used directly as the zero-based page index passed to the helper
        // and to pageClicked.
        holder.setImage(position);
    }

    @Override
    public int getItemCount() {
        return pdfiumCore.getPageCount(pdfDocument);
    }

    public Configurator getLayoutConfigurator() {
        return configurator;
    }

    public void setLayoutConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView pageNumberTextView;

        ViewHolder(View v) {
            super(v);
            this.imageView = (ImageView) v.findViewById(R.id.pdfThumbnailImage);
            this.pageNumberTextView = (TextView) v.findViewById(R.id.pdfPageNumPlaceholder);
        }

        void setImage(final int pageNumber) {
            // Showing the placeholder clears any bitmap left over from a recycled cell until the
            // new thumbnail arrives.
            if(configurator != null && configurator.showPlaceholder()) {
                showPlaceholder(pageNumber);
            }
            int thumbnailHeight = 0;
            if(configurator != null) {
                thumbnailHeight = configurator.getThumbnailHeight();
            }
            else {
                // Without a Configurator the height falls back to 50 dp, converted by Util.getDP.
                thumbnailHeight = Util.getDP(context, 50);
            }

            PdfThumbnailHelper.ThumbnailEffect thumbnailEffect = configurator == null ?
                    PdfThumbnailHelper.ThumbnailEffect.None : configurator.getThumbnailEffect();
            PdfThumbnailHelper.getInstance(context).getImage(file, pageNumber, thumbnailHeight,
                thumbnailEffect, new PdfThumbnailHelper.PdfThumbnailListener() {
                    @Override
                    public void thumbnailRetrieved(Bitmap image) {
                        // Hiding the placeholder restores the transparent background and hides the
                        // page label, so the bitmap replaces the white placeholder.
                        hidePlaceholder();
                        imageView.setImageBitmap(image);
                    }
                });
            // The click listener is replaced on every bind, so a recycled cell reports the page it
            // now shows rather than its earlier one.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(configurator != null) {
                        configurator.pageClicked(pageNumber);
                    }
                }
            });
        }

        private void showPlaceholder(int pageNumber) {
            pageNumberTextView.setVisibility(View.VISIBLE);
            // Pages are zero-based, so position 0 shows the label "1" and position 9 shows "10".
            pageNumberTextView.setText(String.valueOf(pageNumber + 1));
            imageView.setImageBitmap(null);
            imageView.setBackgroundColor(Color.WHITE);
        }

        private void hidePlaceholder() {
            // INVISIBLE rather than GONE keeps the label's space reserved in the layout after the
            // thumbnail arrives.
            pageNumberTextView.setVisibility(View.INVISIBLE);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public interface Configurator {
        void configureView(View v);
        boolean showPlaceholder();
        void pageClicked(int pageNumber);
        int getThumbnailHeight();
        PdfThumbnailHelper.ThumbnailEffect getThumbnailEffect();
    }
}
