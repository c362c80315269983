// The content server stand-in's service endpoints (surveys, polls, saved content items, chat, push
// registration and Piwik's tracking API): it keeps what the app posts, in memory for the server's
// life, and answers from what it keeps and from the merged config, in the shapes the app's code reads.
package com.evrorex.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles each request by its exact path, or the /polls/show/ prefix. It reads the form body or
 * the query, keeps the post in one of the public synchronized collections or in the channel tree
 * loaded on first use, and answers with JSON, HTML or a bare status; handle returns false for any
 * other path so the caller can serve it elsewhere.
 */
public class ServiceEndpoints {

    /** Every POST api/survey/submitSurvey, as its form fields. */
    public final List<Map<String, String>> surveys = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Every POST api/polls/submit. */
    public final List<Map<String, String>> votes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The content items saved with POST api/content/savecontentitem, by id (else instanceId). */
    public final Map<String, Map<String, String>> contentItems = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Every POST api/push/register, with the publicDeviceId answered. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Every Piwik tracking request (GET piwik/piwik.php), as its query. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Chat channels by id: the content's feeds/services-chat.json, then what is sent. */
    private ObjectNode channels;

    private final ContentServer server;
    private final File root;
    private final ObjectMapper json = new ObjectMapper();

    public ServiceEndpoints(ContentServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** False when the path is not one of these endpoints. */
    boolean handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/survey/submitSurvey")) {
            Map<String, String> form = form(ex);
            surveys.add(form);
            sendJson(ex, json.createObjectNode().put("success", surveyComplete(form)));
        } else if (path.equals("/api/polls/status")) {
            JsonNode poll = poll("pollCode", q.get("pollcode"));
            ObjectNode answer = json.createObjectNode().put("success", String.valueOf(poll != null));
            answer.set("results", poll);
            sendJson(ex, answer);
        } else if (path.equals("/api/polls/submit")) {
            Map<String, String> form = form(ex);
            JsonNode poll = poll("pollId", form.get("pollId"));
            if (poll == null) {
                send(ex, 404, "text/plain", "unknown poll");
                return true;
            }
            votes.add(form);
            sendJson(ex, tally(poll));
        } else if (path.startsWith("/polls/show/")) {
            JsonNode poll = poll("pollCode", path.substring("/polls/show/".length()));
            if (poll == null) {
                send(ex, 404, "text/plain", "unknown poll");
            } else {
                send(ex, 200, "text/html", resultsPage(poll));
            }
        } else if (path.equals("/api/content/savecontentitem")) {
            Map<String, String> form = form(ex);
            // a story's own id names it; a new item has only the form's instanceId
            String key = form.containsKey("id") ? form.get("id") : form.get("instanceId");
            Map<String, String> item = contentItems.get(key);
            if (item == null) {
                item = new LinkedHashMap<String, String>();
                contentItems.put(key, item);
            }
            item.putAll(form);
            sendJson(ex, json.valueToTree(item));
        } else if (path.equals("/api/chat/GetChannelMessages")) {
            JsonNode channel = channel(q.get("channelId"), q.get("userId"), false);
            if (channel == null) {
                send(ex, 404, "text/plain", "unknown channel");
                return true;
            }
            double since = q.containsKey("date") ? Double.parseDouble(q.get("date")) : -1;
            ObjectNode results = json.createObjectNode();
            results.put("channelId", channel.path("channelId").asText());
            results.put("name", channel.path("name").asText());
            ArrayNode messages = results.putArray("messages");
            for (JsonNode m : channel.path("messages")) {
                if (m.path("date").asDouble() > since) {
                    messages.add(m);
                }
            }
            sendJson(ex, json.createObjectNode().set("results", results));
        } else if (path.equals("/api/chat/SendMessage")) {
            Map<String, String> form = form(ex);
            ObjectNode channel = channel(form.get("channelId"), form.get("userId"), true);
            if (channel == null || form.get("body") == null || form.get("body").trim().isEmpty()) {
                send(ex, 400, "text/plain", "no channel or no message");
                return true;
            }
            ObjectNode message = ((ArrayNode) channel.withArray("messages")).addObject();
            message.put("messageId", UUID.randomUUID().toString());
            message.put("body", form.get("body"));
            message.put("date", String.valueOf(System.currentTimeMillis() / 1000.0));
            message.put("type", Integer.parseInt(form.get("type")));
            ObjectNode results = message.deepCopy();
            results.put("channelId", channel.path("channelId").asText());
            results.put("channelName", channel.path("name").asText());
            sendJson(ex, json.createObjectNode().set("results", results));
        } else if (path.equals("/api/push/register")) {
            Map<String, String> form = form(ex);
            if (form.get("registrationID") == null || form.get("registrationID").isEmpty()) {
                send(ex, 400, "text/plain", "no registration id");
                return true;
            }
            String device = UUID.nameUUIDFromBytes((form.get("appCode") + ":" + form.get("installationId")).getBytes(StandardCharsets.UTF_8)).toString();
            form.put("publicDeviceId", device);
            registrations.add(form);
            sendJson(ex, json.createObjectNode().put("publicDeviceId", device));
        } else if (path.equals("/piwik/piwik.php")) {
            if (q.get("idsite") == null || q.get("rec") == null) {
                send(ex, 400, "text/plain", "");
                return true;
            }
            hits.add(q);
            // Piwik's tracker answers with a 1x1 GIF image by default and with 204 only when the
            // request sets send_image=0; this stub always answers 204 with an empty body and
            // ignores send_image.
            send(ex, 204, "text/plain", "");
        } else {
            return false;
        }
        return true;
    }

    /** The Piwik hits that are events, as "category/action/name". */
    public List<String> events() {
        List<String> events = new ArrayList<String>();
        synchronized (hits) {
            for (Map<String, String> hit : hits) {
                if (hit.containsKey("e_c")) {
                    events.add(hit.get("e_c") + "/" + hit.get("e_a") + "/" + hit.get("e_n"));
                }
            }
        }
        return events;
    }

    /** The chat messages kept, in every channel. */
    public synchronized int chatMessages() {
        int n = 0;
        if (channels != null) {
            for (JsonNode c : channels) {
                n += c.path("messages").size();
            }
        }
        return n;
    }

    /** A survey the config knows, with an answer for each of its required questions. */
    private boolean surveyComplete(Map<String, String> form) throws IOException {
        JsonNode survey = null;
        for (JsonNode s : server.config().path("surveys")) {
            if (s.path("surveyId").asText().equalsIgnoreCase(form.get("surveyId"))) {
                survey = s;
            }
        }
        if (survey == null) {
            return false;
        }
        Map<String, String> answers = new LinkedHashMap<String, String>();
        for (int i = 0; form.containsKey("answers[" + i + "].Key"); i++) {
            answers.put(form.get("answers[" + i + "].Key"), form.get("answers[" + i + "].Value"));
        }
        for (JsonNode question : survey.path("surveyQuestions")) {
            String answer = answers.get(question.path("questionId").asText());
            if (question.path("required").asBoolean() && !question.path("disabled").asBoolean() && (answer == null || answer.trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    private JsonNode poll(String field, String value) throws IOException {
        for (JsonNode p : server.config().path("polls")) {
            if (p.path(field).asText().equals(value)) {
                return p;
            }
        }
        return null;
    }

    /** Votes kept for each answer id of the poll. */
    private ObjectNode tally(JsonNode poll) {
        ObjectNode counts = json.createObjectNode();
        for (JsonNode a : poll.path("pollAnswers")) {
            counts.put(a.path("answerId").asText(), 0);
        }
        synchronized (votes) {
            for (Map<String, String> vote : votes) {
                if (vote.get("pollId").equals(poll.path("pollId").asText())) {
                    for (String id : vote.get("pollAnswerId").split(",")) {
                        if (counts.has(id)) {
                            counts.put(id, counts.get(id).asInt() + 1);
                        }
                    }
                }
            }
        }
        return counts;
    }

    private String resultsPage(JsonNode poll) {
        ObjectNode counts = tally(poll);
        StringBuilder html = new StringBuilder("<html><body><h3>").append(escape(poll.path("questionText").asText())).append("</h3><ul>");
        for (JsonNode a : poll.path("pollAnswers")) {
            html.append("<li>").append(escape(a.path("text").asText())).append(": ")
                    .append(counts.path(a.path("answerId").asText()).asInt()).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /**
     * The channel with this id, else the one with this user (made when create is set: a user's
     * channel starts with the first message sent to them).
     */
    private synchronized ObjectNode channel(String channelId, String userId, boolean create) throws IOException {
        if (channels == null) {
            File seed = new File(root, "feeds/services-chat.json");
            channels = seed.isFile() ? (ObjectNode) json.readTree(seed) : json.createObjectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = channels.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> c = it.next();
                ((ObjectNode) c.getValue()).put("channelId", c.getKey());
            }
        }
        if (channelId != null) {
            return (ObjectNode) channels.get(channelId);
        }
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        for (JsonNode c : channels) {
            if (userId.equals(c.path("userId").asText())) {
                return (ObjectNode) c;
            }
        }
        if (!create) {
            return null;
        }
        String id = "u" + (channels.size() + 1);
        ObjectNode c = channels.putObject(id);
        c.put("channelId", id);
        c.put("userId", userId);
        c.put("name", userId);
        c.putArray("messages");
        return c;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return ContentServer.fields(ContentServer.body(ex), new LinkedHashMap<String, String>());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void sendJson(HttpExchange ex, JsonNode body) throws IOException {
        send(ex, 200, "application/json", json.writeValueAsString(body));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        ContentServer.send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
