package com.samskivert.mustache.date;

/**
 * The app's "dateTwitter" template operator: {{#dateTwitter}}{{created_at}}{{/dateTwitter}}
 * reads a date in Twitter's format and writes it as a medium date with a short time in the
 * device's locale and time zone: "Wed Aug 27 13:08:45 +0000 2008" becomes
 * "Aug 27, 2008 1:08 PM" or similar for en_US and UTC.
 */
public class DateTwitterOperator extends DateOperator {

    /**
     * The SimpleDateFormat pattern dates are read with. The config setting
     * "twitterDateTimeFormatter" replaces it for every later use.
     */
    public static String formatter = "EEE MMM dd HH:mm:ss Z yyyy";

    @Override
    protected String pattern() {
        return formatter;
    }
}
