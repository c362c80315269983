// Stand-in for com.barteksc.pdfviewer.listener.OnLoadCompleteListener: this variant of the PDF viewer library is
// served by no registry here. Written from the app's callers.
package com.barteksc.pdfviewer.listener;

/**
 * Called once the document is read, with its page count.
 */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
