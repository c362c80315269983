package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.ui.framework.Session;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;
import com.samskivert.mustache.date.DateTwitterOperator;
import com.samskivert.mustache.date.DateYoutubeOperator;
import com.samskivert.mustache.encode.LocalizeOperator;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the config's mustache templates (URLs, actions, titles, detail HTML, localized texts)
 * against story data, dictionaries or beans.
 *
 * <p>Missing and null values render as "", values are not HTML-escaped (the results are URLs,
 * actions and HTML the callers use as is), dotted names reach into nested maps
 * ("{{user.screen_name}}"), and empty strings and zero count as false in sections. Besides the
 * data, a template can use the operators {{#localize}}key{{/localize}},
 * {{#dateTwitter}}...{{/dateTwitter}} and {{#dateYoutube}}...{{/dateYoutube}}; the data wins
 * when it has a field of the same name.</p>
 */
public class TemplateParser {

    private static TemplateParser instance = new TemplateParser();

    private final Mustache.Compiler compiler = Mustache.compiler()
            .escapeHTML(false)
            .defaultValue("")
            .emptyStringIsFalse(true)
            .zeroIsFalse(true);

    private final Map<String, Object> operators = new HashMap<String, Object>();

    private TemplateParser() {
        operators.put("localize", new LocalizeOperator(null));
        operators.put("dateTwitter", new DateTwitterOperator());
        operators.put("dateYoutube", new DateYoutubeOperator());
    }

    public static TemplateParser getInstance() {
        return instance;
    }

    /**
     * Renders the template against a map or a bean (its getters are read by name); a null context
     * leaves only the operators. Null gives "", and a template that does not compile or run is
     * returned unchanged.
     */
    public String parse(String template, Object context) {
        if (template == null) {
            return "";
        }
        try {
            return execute(compiler.compile(template), context, operators);
        } catch (MustacheException e) {
            Log.e(LogHelper.getLogTag(), "Template failed: " + e.getMessage());
            return template;
        }
    }

    /**
     * Renders a story template. On top of parse(String, Object), the template sees the feed
     * model as "feed" (when given) and each lookup feed loaded at start under its lookup name,
     * as the list of its stories' data, e.g. {{#speakers}}{{name}}{{/speakers}}.
     */
    public String parse(SLFeedModel feed, SLTemplateModel template, String text, Map<String, Object> data) {
        if (text == null) {
            return "";
        }
        Map<String, Object> parent = new HashMap<String, Object>(operators);
        Map<String, FeedInfo> lookups = Session.getInstance().getLookupFeedInfo();
        if (lookups != null) {
            for (Map.Entry<String, FeedInfo> lookup : lookups.entrySet()) {
                List<Object> stories = new ArrayList<Object>();
                if (lookup.getValue() != null && lookup.getValue().getStories() != null) {
                    for (FeedStoryModel story : lookup.getValue().getStories()) {
                        stories.add(story.getData());
                    }
                }
                parent.put(lookup.getKey(), stories);
            }
        }
        if (feed != null) {
            parent.put("feed", feed);
        }
        try {
            return execute(compiler.compile(text), data, parent);
        } catch (MustacheException e) {
            Log.e(LogHelper.getLogTag(), "Template failed: " + e.getMessage());
            return text;
        }
    }

    /**
     * For templates rendered once per story (titles, search fields, list actions): text without
     * "{{" is returned as is, and only the data is seen (no operators). Null gives "".
     */
    public String quickParse(String template, Map<String, Object> data) {
        if (template == null) {
            return "";
        }
        if (!template.contains("{{")) {
            return template;
        }
        try {
            return execute(compiler.compile(template), data, null);
        } catch (MustacheException e) {
            Log.e(LogHelper.getLogTag(), "Template failed: " + e.getMessage());
            return template;
        }
    }

    private String execute(Template template, Object context, Object parent) {
        StringWriter out = new StringWriter();
        Object data = context != null ? context : Collections.emptyMap();
        if (parent != null) {
            template.execute(data, parent, out);
        } else {
            template.execute(data, out);
        }
        return out.toString();
    }
}
