/*
 * Fetches a PDF to a local path and shows it in a PDFView that replaces the web view in the same
 * container. The PDF is reused if already stored, unless the "shouldRedownloadPdfs" setting is
 * "true". Once onPostExecute gets the path, the viewer loads the file, and its load-complete
 * callback builds a page grid and a horizontal thumbnail strip driven by a seek bar, because both
 * need the page count. Taps and drags fade the toolbar, page label and strip in or out, and the
 * isInMiddleOfControlAnimation flag stops overlapping fades. Seek bar jumps are debounced through
 * Timers stored in timerMap by key.
 */
package com.evrorex.ui.tasks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrorex.CommonUtilities;
import com.evrorex.R;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.PdfThumbnailHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.PdfThumbnailBarRVAdapter;
import com.evrorex.ui.adapters.PdfThumbnailRVAdapter;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.listeners.ProgressListener;
import com.barteksc.pdfviewer.PDFView;
import com.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.barteksc.pdfviewer.listener.OnTapListener;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PdfDownloadAsyncTask extends FileDownloadAsyncTask {

    /**
     * Optional container to search for the PDF views. When it is null, views are found under the
     * activity's R.id.content_view, and onPostExecute also switches the detail fragment to full
     * screen.
     */
    private View pdfViewerView;
    /**
     * Set to true when showControls or hideControls starts a fade, and cleared when the toolbar
     * fade ends. While it is true, both methods return at once, so a tap or drag during a fade has
     * no effect.
     */
    private boolean isInMiddleOfControlAnimation = false;

    public PdfDownloadAsyncTask(BaseActivity activity, String url, @Nullable OnEndProgressCallBackListener endProgressCallBackListener, @Nullable View pdfViewerView) {
        // The ".pdf" extension comes back through getExtension() in downloadFile to build the
        // local file path.
        super(activity, url, ".pdf", endProgressCallBackListener);
        this.pdfViewerView = pdfViewerView;
    }

    @Override
    public String downloadFile(Context context, String url, ProgressListener listener) {
        // The path depends on the url and extension, so a second request for the same url finds
        // the same file.
        String downloadedPath = ShareHelper.getDownloadedPath(context, url, getExtension());
        // The setting is cast to String. If it is absent, equalsIgnoreCase(null) is false, so
        // stored files are not downloaded again.
        String settings = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("shouldRedownloadPdfs");
        boolean shouldReDownloadFiles = "true".equalsIgnoreCase(settings);
        // A stored file is reused unless re-download is forced. A forced re-download that returns
        // null falls through and still returns the old path, so the older copy opens instead of
        // nothing.
        if (ShareHelper.fileExistsAndCurrent(downloadedPath)) {
            if (shouldReDownloadFiles) {
                AnalyticsHelper.logDownload(context, url);
                String savedPath = IOHelper.saveFile(url, downloadedPath, listener);
                if (savedPath != null) {
                    AnalyticsHelper.logEvent(context, "Document", "Saved", getUrl());
                    return savedPath;
                }
            } else if (listener != null) {
                // No transfer happens here, so progress jumps straight to 100 for the listener.
                listener.progressUpdate(100);
            }
            return downloadedPath;
        } else {
            AnalyticsHelper.logDownload(context, url);
            // The result may be null if saving fails. onPostExecute then shows nothing.
            String savedPath = IOHelper.saveFile(url, downloadedPath, listener);
            if (savedPath != null) {
                AnalyticsHelper.logEvent(context, "Document", "Saved", getUrl());
            }
            return savedPath;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onPostExecute(final Object result) {
        // The base class gets the result first, and this method then only acts on a non-null path.
        super.onPostExecute(result);
        if (result != null) {
            final BaseActivity baseActivity = getBaseActivityReference();
            final View viewContainer = pdfViewerView != null ? pdfViewerView
                    : (baseActivity != null ? baseActivity.findViewById(R.id.content_view) : null);

            if (baseActivity != null) {
                // The result is the path string returned by downloadFile.
                final String fileName = (String) result;
                final View pdfLayout = viewContainer.findViewById(R.id.pdfLayout);
                // A container without R.id.pdfLayout shows no PDF, though the download still
                // happened.
                if (pdfLayout != null) {
                    final Toolbar toolbar = (Toolbar) viewContainer.findViewById(R.id.navbar);
                    final WebView webView = (WebView) viewContainer.findViewById(R.id.webview);
                    final PDFView pdfViewer = (PDFView) viewContainer.findViewById(R.id.pdfView);
                    final View pdfThumbnailBarContainer = viewContainer.findViewById(R.id.pdfThumbnailBarContainer);
                    final RecyclerView pdfThumbnailView = (RecyclerView) viewContainer.findViewById(R.id.pdfThumbnailView);
                    final TextView pageNumTextView = (TextView) viewContainer.findViewById(R.id.pageNumTextView);
                    final SeekBar pdfThumbnailSeekbar = (SeekBar) viewContainer.findViewById(R.id.pdfThumbnailSeekbar);
                    final View pdfGridViewContainer = viewContainer.findViewById(R.id.pdfGridViewContainer);
                    final RecyclerView pdfGridView = (RecyclerView) viewContainer.findViewById(R.id.pdfGridView);

                    // The web view is hidden so the PDF layout takes its place in the same
                    // container.
                    if (webView != null) {
                        webView.setVisibility(View.GONE);
                    }
                    // FADE_IN may be null. Only the animation is skipped in that case, and the
                    // layout is still made visible.
                    if (ABAnimations.FADE_IN != null) {
                        pdfLayout.startAnimation(ABAnimations.FADE_IN);
                    }
                    pdfLayout.setVisibility(View.VISIBLE);

                    final File file = new File(fileName);
                    pdfViewer.setBackgroundColor(baseActivity.getResources().getColor(R.color.pdf_thumbnail_bg_color));
                    // Pages run horizontally, one per swipe, snapping to page edges.
                    pdfViewer.fromFile(file).swipeHorizontal(true)
                            .pageSnap(true)
                            .autoSpacing(true)
                            .pageFling(true)
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    try {
                                        setupGridView(baseActivity, file);
                                        setupThumbnailView(baseActivity, nbPages, file, pdfThumbnailView, fileName, pdfThumbnailSeekbar, pageNumTextView, pdfViewer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            // The page index is zero-based, so page 0 of 12 shows "1 of 12". The
                            // grid scrolls along so it opens at the current page.
                            pageNumTextView.setText(String.format("%d of %d", page + 1, pageCount));
                            pageNumTextView.setVisibility(View.VISIBLE);
                            pdfGridView.scrollToPosition(page);
                        }
                    }).onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent e) {
                            // Alpha 1 counts as "controls fully shown". In that case a tap hides
                            // them unless the grid is open. Any other alpha, including one
                            // mid-fade, asks to show them, which the guard flag may ignore.
                            if (pdfThumbnailBarContainer.getAlpha() == 1) {
                                if (pdfGridViewContainer.getVisibility() != View.VISIBLE) {
                                    setMenuItemsEnabled(toolbar.getMenu(), false);
                                    hideControls(baseActivity);
                                }
                            } else {
                                setMenuItemsEnabled(toolbar.getMenu(), true);
                                showControls(baseActivity);
                            }
                            return true;
                        }
                    }).load();

                    // This listener replaces the view's own touch handling. Every event is first
                    // passed to the drag-pinch manager so swipes, zoom and taps still work.
                    // Returning true on DOWN keeps later events of the gesture coming here.
                    pdfViewer.setOnTouchListener(new View.OnTouchListener() {
                        float x;
                        float y;
                        private int DISTANCE_THREASHOLD = 50;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean possibleCallBackTap = pdfViewer.getDragPinchManager().onTouch(v, event);
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                x = event.getX();
                                y = event.getY();
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // A move farther than 50 px from the DOWN point, measured by
                                // CommonUtilities.getDistance, counts as a drag and hides the
                                // controls.
                                float distance = CommonUtilities.getDistance(x, y, event);
                                if (distance > DISTANCE_THREASHOLD) {
                                    hideControls(baseActivity);
                                    return true;
                                }
                            }
                            return possibleCallBackTap;
                        }
                    });

                    // The full-screen switch, orientation handling and menu rebuild only apply
                    // when the activity's own content view hosts the viewer.
                    if (pdfViewerView == null) {
                        GenericDetailFragment detailFragment = (GenericDetailFragment) FragmentHelper.getDetailFragment(baseActivity);
                        if (detailFragment != null) {
                            detailFragment.setFullScreen(true);
                            FragmentHelper.handleOrientation(baseActivity, true);
                            baseActivity.invalidateOptionsMenu();
                        }
                    }

                    AnalyticsHelper.logEvent(baseActivity, "Document", "Opened", getUrl());
                }
            }
        }
    }

    /**
     * Opens its own Pdfium document for the grid adapter. A grid cell is half the screen height on
     * wide screens and a third otherwise. For a 1920 px tall screen that gives 960 or 640 px
     * cells, and page images are requested at half that height (480 or 320).
     */
    private void setupGridView(final BaseActivity baseActivity, final File file) throws IOException {
        final View viewContainer = pdfViewerView != null ? pdfViewerView : baseActivity.findViewById(R.id.content_view);
        final RecyclerView pdfGridView = (RecyclerView) viewContainer.findViewById(R.id.pdfGridView);
        final View pdfGridViewContainer = viewContainer.findViewById(R.id.pdfGridViewContainer);
        final PDFView pdfView = (PDFView) viewContainer.findViewById(R.id.pdfView);
        final View pdfThumbnailBarContainer = viewContainer.findViewById(R.id.pdfThumbnailBarContainer);
        final TextView pageNumTextView = (TextView) viewContainer.findViewById(R.id.pageNumTextView);
        final SeekBar pdfThumbnailSeekbar = (SeekBar) viewContainer.findViewById(R.id.pdfThumbnailSeekbar);

        PdfiumCore pdfiumCore = new PdfiumCore(baseActivity);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfDocument pdfDocument = pdfiumCore.newDocument(pfd);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int gridViewHeight = FragmentHelper.isWideScreen() ? displayMetrics.heightPixels / 2 : displayMetrics.heightPixels / 3;

        final PdfThumbnailRVAdapter pdfThumbnailRVAdapter = new PdfThumbnailRVAdapter(baseActivity, pdfDocument, file);
        pdfThumbnailRVAdapter.setLayoutConfigurator(new PdfThumbnailRVAdapter.Configurator() {
            @Override
            public void configureView(View view) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Every grid cell gets the height fixed when the grid was set up. It is not
                // recomputed when the cell is bound.
                layoutParams.height = gridViewHeight;
                view.setLayoutParams(layoutParams);
            }

            @Override
            public PdfThumbnailHelper.ThumbnailEffect getThumbnailEffect() {
                return PdfThumbnailHelper.ThumbnailEffect.Glow;
            }

            @Override
            public void pageClicked(int pageNumber) {
                pdfView.setVisibility(View.VISIBLE);
                pdfThumbnailBarContainer.setVisibility(View.VISIBLE);
                pageNumTextView.setVisibility(View.VISIBLE);
                pdfGridViewContainer.setVisibility(View.INVISIBLE);

                pdfView.resetZoom();
                pdfView.jumpTo(pageNumber, false);
                NavigationBarBuilder.buildPdfViewerMenu(baseActivity, viewContainer);
                // setProgress also fires onProgressChanged, which schedules a second, debounced
                // jump to the same page.
                pdfThumbnailSeekbar.setProgress(pageNumber);

                PdfThumbnailHelper.getInstance(baseActivity).getImage(file, pageNumber, pdfThumbnailSeekbar.getHeight(), PdfThumbnailHelper.ThumbnailEffect.Shadow, new PdfThumbnailHelper.PdfThumbnailListener() {
                    @Override
                    public void thumbnailRetrieved(Bitmap bitmap) {
                        pdfThumbnailSeekbar.setThumb(new BitmapDrawable(baseActivity.getResources(), bitmap));
                    }
                });
            }

            @Override
            public int getThumbnailHeight() {
                return gridViewHeight / 2;
            }

            @Override
            public boolean showPlaceholder() {
                return true;
            }
        });

        // Wide screens show three grid columns, others two.
        int columnCount = FragmentHelper.isWideScreen() ? 3 : 2;
        pdfGridView.setLayoutManager(new GridLayoutManager(baseActivity, columnCount));
        pdfGridView.setAdapter(pdfThumbnailRVAdapter);
        OverscrollAnimationHelper.addOverScrollEffect(pdfGridView);
    }

    /**
     * Opens another Pdfium document for the strip. The strip is as wide as the number of whole
     * thumbnails that fit, capped at the page count, and centred. With a 1000 px strip and 120 px
     * thumbnails, 8 fit: a 5-page document gives 600 px and a 20-page one 960 px. A strip narrower
     * than one thumbnail gives 0 visible and a zero-width strip.
     */
    private void setupThumbnailView(final BaseActivity baseActivity, final int nbPages, final File file, RecyclerView pdfThumbnailView, final String fileName, final SeekBar pdfThumbnailSeekbar, final TextView pageNumTextView, final PDFView pdfViewer) throws IOException {
        PdfiumCore pdfiumCore = new PdfiumCore(baseActivity);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        final PdfDocument pdfDocument = pdfiumCore.newDocument(pfd);
        int width = pdfThumbnailView.getWidth();
        int thumbnailWidth = (int)baseActivity.getResources().getDimension(R.dimen.pdf_thumbnail_width);
        final int visibleThumbnailsCount = width/thumbnailWidth;

        final int pageCount = pdfiumCore.getPageCount(pdfDocument);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)pdfThumbnailView.getLayoutParams();
        p.width = visibleThumbnailsCount < pageCount? thumbnailWidth * visibleThumbnailsCount: thumbnailWidth * pageCount;
        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        pdfThumbnailView.setLayoutParams(p);

        // The adapter gets the seek bar and the visible count along with the document.
        final PdfThumbnailBarRVAdapter pdfThumbnailBarRVAdapter = new PdfThumbnailBarRVAdapter(baseActivity, pdfThumbnailSeekbar, pdfDocument, new File(fileName), visibleThumbnailsCount);
        pdfThumbnailBarRVAdapter.setLayoutConfigurator(new PdfThumbnailRVAdapter.Configurator() {
            @Override
            public void configureView(View view) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = (int)baseActivity.getResources().getDimension(R.dimen.pdf_thumbnail_width);
                view.setLayoutParams(layoutParams);
            }

            @Override
            public PdfThumbnailHelper.ThumbnailEffect getThumbnailEffect() {
                return PdfThumbnailHelper.ThumbnailEffect.Shadow;
            }

            @Override
            public void pageClicked(int pageNumber) {
            }

            @Override
            public int getThumbnailHeight() {
                // Strip thumbnails are rendered at the seek bar's height so they match the thumb
                // image.
                return pdfThumbnailSeekbar.getHeight();
            }

            @Override
            public boolean showPlaceholder() {
                return false;
            }
        });
        pdfThumbnailView.setLayoutManager(new LinearLayoutManager(baseActivity, LinearLayoutManager.HORIZONTAL, false));
        pdfThumbnailView.setAdapter(pdfThumbnailBarRVAdapter);
        // Sets the thumb image for page 0 before the user has moved the seek bar.
        PdfThumbnailHelper.getInstance(baseActivity).getImage(file, 0, pdfThumbnailSeekbar.getHeight(), PdfThumbnailHelper.ThumbnailEffect.Shadow, new PdfThumbnailHelper.PdfThumbnailListener() {
            @Override
            public void thumbnailRetrieved(Bitmap bitmap) {
                pdfThumbnailSeekbar.setThumb(new BitmapDrawable(baseActivity.getResources(), bitmap));
            }
        });

        // The maximum is nbPages - 1, so progress equals the zero-based page index. For 10 pages,
        // progress runs from 0 to 9.
        pdfThumbnailSeekbar.setMax(nbPages - 1);
        pdfThumbnailSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int page, boolean fromUser) {
                pageNumTextView.setText(String.format("%d of %d", page + 1, nbPages));
                PdfThumbnailHelper.getInstance(baseActivity).getImage(file, page, seekBar.getHeight(), PdfThumbnailHelper.ThumbnailEffect.Shadow, new PdfThumbnailHelper.PdfThumbnailListener() {
                    @Override
                    public void thumbnailRetrieved(Bitmap bitmap) {
                        seekBar.setThumb(new BitmapDrawable(baseActivity.getResources(), bitmap));
                    }
                });

                // Handle pdf viewer seeking
                runTask("updateCurrentPdf", 150, new TimerTask() {
                    @Override
                    public void run() {
                        pdfViewer.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfViewer.resetZoom();
                                pdfViewer.jumpTo(seekBar.getProgress(), false);
                            }
                        });
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (timerMap.containsKey("updateCurrentPdf")) {
                    timerMap.get("updateCurrentPdf").cancel();
                }
                pdfViewer.resetZoom();
                pdfViewer.jumpTo(seekBar.getProgress(), false);
            }
        });

        // A separate thread requests every page's image in order, at seek bar height with the
        // Shadow effect and no listener. This runs ahead of the seek bar asking for the same
        // images.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < pageCount; i++) {
                    PdfThumbnailHelper.getInstance(baseActivity).getImage(file, i, pdfThumbnailSeekbar.getHeight(), PdfThumbnailHelper.ThumbnailEffect.Shadow, null);
                }
            }
        }.start();
    }

    /**
     * Holds one Timer per task key. runTask cancels the previous Timer for a key before storing a
     * new one, so at most one task is pending per key.
     */
    private CompactMap<String, Timer> timerMap = new CompactMap<>();
    /**
     * Each call creates a new Timer with its own thread, which runs timerTask once after millis
     * milliseconds. The cancelled Timer is replaced in the map.
     */
    private void runTask(String key, int millis, TimerTask timerTask) {
        if (timerMap.containsKey(key)) {
            timerMap.get(key).cancel();
        }
        timerMap.put(key, new Timer());
        timerMap.get(key).schedule(timerTask, millis);
    }

    /**
     * Views are made VISIBLE first so the fade to alpha 1 over 300 ms can be seen, since
     * hideControls leaves them INVISIBLE at alpha 0. The flag is cleared only when the toolbar's
     * fade ends. Menu items are re-enabled by the caller, not here.
     */
    private void showControls(BaseActivity baseActivity) {
        if (!isInMiddleOfControlAnimation) {
            isInMiddleOfControlAnimation = true;
            final View viewContainer = pdfViewerView != null ? pdfViewerView : baseActivity.findViewById(R.id.content_view);
            final Toolbar toolbar = (Toolbar) viewContainer.findViewById(R.id.navbar);
            final TextView pageNumTextView = (TextView) viewContainer.findViewById(R.id.pageNumTextView);
            final View pdfThumbnailContainer = viewContainer.findViewById(R.id.pdfThumbnailBarContainer);

            pdfThumbnailContainer.setVisibility(View.VISIBLE);
            pageNumTextView.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            pdfThumbnailContainer.animate().alpha(1f).setDuration(300);
            pageNumTextView.animate().alpha(1f).setDuration(300);
            toolbar.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isInMiddleOfControlAnimation = false;
                }
            });
        }
    }

    /**
     * Menu items are disabled before fading so toolbar taps during the fade do nothing. After the
     * 300 ms fade to alpha 0, the views become INVISIBLE, which keeps their layout space, and the
     * flag is cleared.
     */
    private void hideControls(BaseActivity baseActivity) {
        if (!isInMiddleOfControlAnimation) {
            isInMiddleOfControlAnimation = true;
            final View viewContainer = pdfViewerView != null ? pdfViewerView : baseActivity.findViewById(R.id.content_view);
            final Toolbar toolbar = (Toolbar) viewContainer.findViewById(R.id.navbar);
            final TextView pageNumTextView = (TextView) viewContainer.findViewById(R.id.pageNumTextView);
            final View pdfThumbnailContainer = viewContainer.findViewById(R.id.pdfThumbnailBarContainer);

            setMenuItemsEnabled(toolbar.getMenu(), false);
            pdfThumbnailContainer.animate().alpha(0f).setDuration(300);
            pageNumTextView.animate().alpha(0f).setDuration(300);
            toolbar.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    pdfThumbnailContainer.setVisibility(View.INVISIBLE);
                    pageNumTextView.setVisibility(View.INVISIBLE);
                    toolbar.setVisibility(View.INVISIBLE);
                    isInMiddleOfControlAnimation = false;
                }
            });
        }
    }

    /**
     * Applies the same enabled state to each top-level item. An empty menu is left as it is.
     */
    private void setMenuItemsEnabled(Menu menu, boolean enabled) {
        for (int i = 0; i < menu.size(); i++){
            MenuItem menuItem = menu.getItem(i);
            menuItem.setEnabled(enabled);
        }
    }
}
