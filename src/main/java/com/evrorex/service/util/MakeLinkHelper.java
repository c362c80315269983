package com.evrorex.service.util;

import com.evrorex.service.config.transfer.Settings;
import com.evrorex.ui.framework.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods that target the creation of a url from the user input.
 *
 */
public class MakeLinkHelper {

    private static final Pattern TWITTER_USER_PATTERN = Pattern.compile("(^|\\s|\\p{Punct})@\\w+");

    private static final Pattern TWITTER_HASH_PATTERN = Pattern.compile("(^|\\s|\\p{Punct})#\\w+");

    // The variable name in the templates that are replaced
    private static final String TWITTER_HASH_VAR_NAME = "tweetHashTag";

    private static final String TWITTER_USER_VAR_NAME = "tweetUsername";

    private static final String TWITTER_HASH_TEMPLATE_KEY = "twitterHashUrlTemplate";

    private static final String TWITTER_USER_TEMPLATE_KEY = "twitterUserUrlTemplate";

    private static final String TWITTER_HASH_CLASS_LINK_NAME = "tweetHashLink";

    private static final String TWITTER_USER_CLASS_LINK_NAME = "tweetUserLink";

    // Create a link to create a new module with  Twitter search module settings.
    private static final String TWITTER_HASH_DEFAULT_TEMPLATE =
            "evrorex://createNewModule/genericfeed/https%3A%2F%2Fcdn.feeds.example%2Ftwitter%2Fsearch%3Fq%3D%2523" +
                    "{{" + TWITTER_HASH_VAR_NAME + "}}%26id%3D{{bundleId}}/Twitter/%23{{" + TWITTER_HASH_VAR_NAME + "}}/0/json/{{twitterTemplateId}}";


    // This one creates a module with twitter user settings
    private static final String TWITTER_USER_DEFAULT_TEMPLATE =
            "evrorex://createNewModule/genericfeed/https%3A%2F%2Fcdn.feeds.example%2Ftwitter%2Ftimeline%3Fscreen_name%3D{{"+ TWITTER_USER_VAR_NAME +
                    "}}%26id%3D{{bundleId}}/Twitter/%40{{" + TWITTER_USER_VAR_NAME + "}}/0/json/{{twitterTemplateId}}";

    /**
     * <p>Currently this searches the html input for twitter user and hashtags.
     * we are looking to convert the @someUserName to @<a href="http://twitter.com/#!/@someUserName">@someUserName</a>
     * and we are looking to convert the #SomeHashTag to #<a href="http://twitter.com/#!/search/realtime?q=#@someUserName">#SomeHashTag</a>.</p>
     *
     * <p>The only thing is we want the user to be able to use url parameters for the module they are setting up.</p>
     *
     * <p>For the hash tag searching the app will want to allow the user to define the endpoint. In the event this is not supplied
     * the app will use a default endpoint the generic list module will know how to parse.</p>
     */
    public static String makeLinks(String input) {
        String output = input;

        // Twitter user links first
        output = link(output, getTemplateWith(TWITTER_USER_TEMPLATE_KEY,
                TWITTER_USER_DEFAULT_TEMPLATE), TWITTER_USER_CLASS_LINK_NAME,
                TWITTER_USER_VAR_NAME, TWITTER_USER_PATTERN, "@");

        // Now hash tag links next
        output = link(output, getTemplateWith(TWITTER_HASH_TEMPLATE_KEY,
                TWITTER_HASH_DEFAULT_TEMPLATE), TWITTER_HASH_CLASS_LINK_NAME,
                TWITTER_HASH_VAR_NAME, TWITTER_HASH_PATTERN, "#");

        return output;
    }

    private static String link(String input, final String URL_TEMPLATE, final String LINK_CLASS,
                               final String VAR_NAME, Pattern PATTERN, String specialChar) {
        StringBuffer output = new StringBuffer();
        Map<String, Object> data = new HashMap<>();

        Matcher matches = PATTERN.matcher(input);
        while (matches.find()) {
            String value = matches.group();
            if (value == null || ConvertHelper.isEmpty(value)) {
                break;
            }

            // There is the space in front of pattern that groups last position
            value = value.trim();

            if (value.length() >= 2) {
                value = value.substring(value.indexOf(specialChar));

                data.clear();
                data.put(VAR_NAME, value.substring(1)); // Take out the @ and other special char sign

                // This will take the template and replace any values it finds based on the data map sent in
                String url = TemplateParser.getInstance().quickParse(URL_TEMPLATE, data);

                String link = "<a class='" + LINK_CLASS + "' href='" + url + "'>" + value + "</a>";

                // Only this match is replaced; the text before the name in the match stays.
                String match = matches.group();
                matches.appendReplacement(output, Matcher.quoteReplacement(match.substring(0, match.indexOf(value)) + link));
            }
        }
        matches.appendTail(output);
        return output.toString();
    }

    private static String getTemplateWith(String key, String defaultValue) {
        String template = null;
        Settings settings = Session.getInstance().getConfig().getSettings();
        if (settings != null && settings.getGenericDictionary().containsKey(key)) {
            template = (String) settings.getGenericDictionary().get(key);
        }
        return template == null || ConvertHelper.isEmpty(template) ? defaultValue : template;
    }
}
