package com.samskivert.mustache.encode;

import com.evrorex.ui.helpers.ConfigHelper;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * The app's "localize" template operator: {{#localize}}key{{/localize}} writes the localized
 * text for the key. Also used directly through operate() for labels taken from the config.
 */
public class LocalizeOperator implements Mustache.Lambda {

    /**
     * @param values not read; the texts come from the app's localization (string resources and
     *               the server's localization, see ConfigHelper.localize). Callers pass null.
     */
    public LocalizeOperator(Map<String, ?> values) {
    }

    @Override
    public void execute(Template.Fragment frag, Writer out) throws IOException {
        out.write(operate(frag.execute()));
    }

    /**
     * Returns the text for the key, or the key itself when nothing is found. Null or blank gives
     * "".
     */
    public String operate(String key) {
        if (key == null || key.trim().length() == 0) {
            return "";
        }
        return ConfigHelper.localize(key);
    }
}
