/*
 * Shows a PDF from a URL in a full-screen dialog after it has been downloaded. buildViewer
 * inflates the viewer layout, fills its navigation menu and hands the layout to
 * PdfDownloadAsyncTask. The dialog is created and shown only when that task reports completion.
 * The dialog and layout live in static fields, so a new call replaces them, and dismissing clears
 * both and restores the session's current module.
 */
package com.evrorex.ui.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.evrorex.R;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.bar.NavigationBarBuilder;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;

/**
 * PDF viewer helper.
 */
public class PdfViewerHelper {

    public  static AlertDialog pdfViewerDialog;
    public  static View        pdfViewerLayout;

    /**
     * Build viewer.
     * @param baseActivity base activity
     * @param module module
     * @param urlString url
     */
    public static void buildViewer(final BaseActivity baseActivity, final com.evrorex.service.config.transfer.Module module,  final String urlString){
        // If any argument is null, the call does nothing: no dialog and no download.
        if(urlString != null && module != null && baseActivity != null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity, R.style.FullScreenDialogStyle);
            pdfViewerLayout = LayoutInflater.from(baseActivity).inflate(R.layout.pdfviewer_dialog , null, false);
            NavigationBarBuilder.module = module;
            NavigationBarBuilder.buildPdfViewerMenu(baseActivity, pdfViewerLayout);
            builder.setView(pdfViewerLayout);
            final OnEndProgressCallBackListener onEndProgressCallBackListener = new OnEndProgressCallBackListener() {
                @Override
                public void onProgressEnd() {
                    // Built from the builder captured when buildViewer ran, so the dialog shows
                    // the same layout the download task received.
                    pdfViewerDialog = builder.create();
                    if(pdfViewerDialog.getWindow() != null) {
                        // The window is handed to DialogAnimationHelper before animation is
                        // enabled. A dialog without a window gets no animation.
                        DialogAnimationHelper.setdialogWindow(pdfViewerDialog.getWindow());
                        DialogAnimationHelper.enableDialogAnimation();
                    }
                    pdfViewerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            pdfViewerLayout = null;
                            pdfViewerDialog = null;
                            FragmentHelper.restoreSessionCurrentModule(baseActivity);
                        }
                    });
                    pdfViewerDialog.show();
                }
            };
            new PdfDownloadAsyncTask(baseActivity, urlString, onEndProgressCallBackListener, pdfViewerLayout).execute();

        }
    }

}
