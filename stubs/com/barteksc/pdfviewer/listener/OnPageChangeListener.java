// Stand-in for com.barteksc.pdfviewer.listener.OnPageChangeListener: this variant of the PDF viewer library is
// served by no registry here. Written from the app's callers.
package com.barteksc.pdfviewer.listener;

/**
 * Called when the shown page changes; page is zero-based.
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
