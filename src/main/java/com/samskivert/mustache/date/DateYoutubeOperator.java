package com.samskivert.mustache.date;

/**
 * The app's "dateYoutube" template operator: {{#dateYoutube}}{{publishedAt}}{{/dateYoutube}}
 * reads a date in YouTube's format and writes it as a medium date with a short time in the
 * device's locale and time zone: "2008-08-27T13:08:45Z" becomes
 * "Aug 27, 2008 1:08 PM" or similar for en_US and UTC.
 */
public class DateYoutubeOperator extends DateOperator {

    /**
     * The SimpleDateFormat pattern dates are read with. The config setting
     * "youtubeDateTimeFormatter" replaces it for every later use.
     */
    public static String formatter = "yyyy-MM-dd'T'HH:mm:ssZ";

    @Override
    protected String pattern() {
        return formatter;
    }
}
