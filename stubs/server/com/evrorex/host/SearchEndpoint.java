// Part of the content server stand-in: answers a feed module's remote search (genericDictionary
// feedSearchUrl, e.g. /search/<feed file>?q={{query}}) from a feed file of the content folder.
package com.evrorex.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

/**
 * GET /search/&lt;file&gt;?q=&lt;query&gt;: feeds/&lt;file&gt; in the same shape, with each array of
 * stories keeping only the stories one of whose text values contains the query (any case). A
 * blank query keeps them all.
 */
class SearchEndpoint {

    private final File feeds;
    private final ObjectMapper json = new ObjectMapper();

    SearchEndpoint(File root) {
        this.feeds = new File(root, "feeds");
    }

    /** The filtered feed, or null when there is no such feed file. */
    byte[] answer(String path, String query) throws IOException {
        File file = new File(feeds, path.substring("/search/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(feeds.getCanonicalPath())) {
            return null;
        }
        JsonNode feed = json.readTree(file);
        keepMatches(feed, query == null ? "" : query.trim().toLowerCase(Locale.ROOT));
        return json.writeValueAsBytes(feed);
    }

    private static void keepMatches(JsonNode node, String query) {
        if (node.isArray()) {
            for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                JsonNode story = it.next();
                if (story.isObject() && !contains(story, query)) {
                    it.remove();
                }
            }
        }
        for (JsonNode child : node) {
            keepMatches(child, query);
        }
    }

    private static boolean contains(JsonNode story, String query) {
        for (JsonNode value : story) {
            if (value.isValueNode() && value.asText().toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }
}
