// Stand-in for com.barteksc.pdfviewer.util.Constants: this variant of the PDF viewer library is
// served by no registry here. Written from the app's callers.
package com.barteksc.pdfviewer.util;

public class Constants {
    public static final long FULL_DAY_IN_MILLISECONDS = 24L * 60 * 60 * 1000;
}
