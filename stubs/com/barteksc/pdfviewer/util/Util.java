// Stand-in for com.barteksc.pdfviewer.util.Util: this variant of the PDF viewer library is served
// by no registry here. Written from the app's callers.
package com.barteksc.pdfviewer.util;

import android.content.Context;
import android.util.TypedValue;

public class Util {
    /** dp as whole pixels on this device. */
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
