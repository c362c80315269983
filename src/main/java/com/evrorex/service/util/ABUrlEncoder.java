package com.evrorex.service.util;

import com.evrorex.ABConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 URL encoding for action strings, query parameters and cache file names.
 */
public final class ABUrlEncoder {

    private ABUrlEncoder() {
    }

    /**
     * Form encoding: a space becomes "+", and everything except letters, digits and ".-*_" is
     * percent-encoded, so the result is also safe as a file name. Null gives null.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, ABConstants.ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * "+" becomes a space and "%xx" sequences are decoded as UTF-8. Text that is not validly
     * encoded, e.g. a lone "%", is returned unchanged. Null gives null.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, ABConstants.ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
