package com.samskivert.mustache.date;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A template operator that reads a date with its pattern and writes it as a medium date with a
 * short time in the device's locale and time zone.
 */
public abstract class DateOperator implements Mustache.Lambda {

    /** The SimpleDateFormat pattern dates are read with. */
    protected abstract String pattern();

    @Override
    public void execute(Template.Fragment frag, Writer out) throws IOException {
        out.write(operate(frag.execute()));
    }

    /**
     * Text that does not match the pattern is returned unchanged. A trailing "Z" (UTC) is read
     * as "+0000", since pattern letter Z only takes numeric offsets.
     */
    public String operate(String text) {
        String value = text.trim();
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+0000";
        }
        try {
            Date date = new SimpleDateFormat(pattern(), Locale.US).parse(value);
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        } catch (ParseException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
