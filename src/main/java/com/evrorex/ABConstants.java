/*
 * Holds shared constants: a MIME type, an encoding name, an extra key and two animation durations.
 */
package com.evrorex;

public class ABConstants {

    public static final String MIME_TEXT_HTML = "text/html";
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String VIDEO_URI = "videoUri";

    public static final int PUSH_POP_ANIMATION_DURATION = 175;
    public static final int SEARCH_EXPAND_ANIMATION_DURATION = 300;
}
