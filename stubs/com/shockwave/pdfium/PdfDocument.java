// Stand-in for com.shockwave.pdfium.PdfDocument (pdfium-android): the served AAR's PDFium natives
// only load on Android, so the app's calls fail on the JVM. Written from the app's callers.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

/**
 * An opened PDF, made by PdfiumCore.newDocument; it keeps the descriptor it was read from and the
 * page count found in it.
 */
public class PdfDocument {
    ParcelFileDescriptor parcelFileDescriptor;
    int pageCount;

    PdfDocument(ParcelFileDescriptor parcelFileDescriptor, int pageCount) {
        this.parcelFileDescriptor = parcelFileDescriptor;
        this.pageCount = pageCount;
    }
}
