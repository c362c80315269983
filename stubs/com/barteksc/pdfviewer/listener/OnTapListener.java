// Stand-in for com.barteksc.pdfviewer.listener.OnTapListener: this variant of the PDF viewer library is
// served by no registry here. Written from the app's callers.
package com.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/**
 * Called on a single tap; returns whether the tap was handled.
 */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
