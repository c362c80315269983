// Part of the content server stand-in (ContentServer): the account endpoints the app's code calls,
// because the real login, sign-in (OAuth2), consent and bookmark services can't be had. Users come
// from a content file (accounts-users.json: email, password, name, roles, bookmarks); tokens are issued
// here and checked on later calls; what is posted is kept (posts) and answered from.
package com.evrorex.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthEndpoints {

    /** One kept request: its path, its form fields and its Authorization header. */
    public static class Post {
        public final String path;
        public final Map<String, String> form;
        public final String authorization;

        Post(String path, Map<String, String> form, String authorization) {
            this.path = path;
            this.form = form;
            this.authorization = authorization;
        }
    }

    /** Every request these endpoints took, in order. */
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private final ContentServer server;
    private final ObjectMapper json = new ObjectMapper();
    /** Issued tokens (access and refresh) and sign-in codes, each to its user's email. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** Each user's bookmarks as last synced, from the users file at first. */
    private final Map<String, ArrayNode> bookmarks = new ConcurrentHashMap<String, ArrayNode>();

    AuthEndpoints(ContentServer server) {
        this.server = server;
    }

    /** Answers the request when its path is one of these endpoints; false otherwise. */
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/api/auth/login") && !path.equals("/okta/authenticate") && !path.equals("/api/consent/action")
                && !path.equals("/api/bookmarks/sync") && !path.startsWith("/oauth2/") && !path.equals("/api/auth/authorize")) {
            return false;
        }
        Map<String, String> form = form(ex);
        posts.add(new Post(path, form, ex.getRequestHeaders().getFirst("Authorization")));
        if (path.equals("/api/auth/login") || path.equals("/okta/authenticate")) {
            login(ex, path, form);
        } else if (path.equals("/api/consent/action")) {
            boolean known = server.config().path("consentPurposes").has(String.valueOf(form.get("consentPurposeId")));
            boolean app = server.read("app.json").path("appId").asText().equals(form.get("appId"));
            ContentServer.send(ex, known && app ? 200 : 400, "text/plain", new byte[0]);
        } else if (path.equals("/api/bookmarks/sync")) {
            syncBookmarks(ex, form);
        } else if (path.equals("/oauth2/authorize")) {
            authorize(ex, form);
        } else if (path.equals("/oauth2/token")) {
            token(ex, form);
        } else if (path.equals("/oauth2/userinfo")) {
            JsonNode user = byToken(bearer(ex));
            if (user == null) {
                sendJson(ex, 401, json.createObjectNode().put("msg", "invalid token"));
            } else {
                ObjectNode profile = json.createObjectNode().put("email", user.path("email").asText()).put("name", user.path("name").asText());
                profile.set("user_roles", user.path("roles"));
                sendJson(ex, 200, profile);
            }
        } else if (path.equals("/api/auth/authorize")) {
            affinityAuthorize(ex, form);
        } else {
            ContentServer.send(ex, 404, "text/plain", new byte[0]);
        }
        return true;
    }

    /**
     * The login form (api/auth/login: email, password, appID; the research login: username,
     * password): a new token for a known user with that password, else success false.
     */
    private void login(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        boolean research = path.equals("/okta/authenticate");
        JsonNode user = findUser(form.get(research ? "username" : "email"), form.get("password"));
        if (user == null || !server.read("app.json").path("appId").asText().equals(form.get("appID"))) {
            sendJson(ex, 200, json.createObjectNode().put("success", false).put("message", "wrong email or password"));
            return;
        }
        String token = issue(user);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        ObjectNode answer = json.createObjectNode().put("success", true).put("expires", System.currentTimeMillis() / 1000 + 3600);
        ObjectNode userData = answer.putObject("userData").put("name", user.path("name").asText()).put("email", user.path("email").asText());
        if (research) {
            answer.put("token", token);
            userData.put("roles", join(user.path("roles")));
        } else {
            userData.put("token", token);
            answer.set("roles", user.path("roles"));
        }
        sendJson(ex, 200, answer);
    }

    /**
     * The sign-in page: asked with GET it shows the form (the OAuth2 parameters carried as hidden
     * fields); the form's POST checks the user and redirects to redirect_uri with a token in the
     * fragment (response_type=token) or a code in the query (response_type=code). A wrong password
     * shows the page again with the error.
     */
    private void authorize(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!form.containsKey("password")) {
            StringBuilder page = new StringBuilder("<html><body><h2>Sign in</h2><p>").append(form.containsKey("error") ? form.remove("error") : "")
                    .append("</p><form method=\"post\" action=\"/oauth2/authorize\"><input name=\"username\"><input name=\"password\" type=\"password\">");
            form.remove("username");
            for (Map.Entry<String, String> e : form.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
            }
            page.append("<button>Sign in</button></form></body></html>");
            ContentServer.send(ex, 200, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonNode user = findUser(form.get("username"), form.get("password"));
        if (user == null) {
            form.remove("password");
            form.put("error", "Wrong email or password.");
            authorize(ex, form);
            return;
        }
        String redirect = form.get("redirect_uri");
        String state = form.containsKey("state") ? "&state=" + URLEncoder.encode(form.get("state"), "UTF-8") : "";
        String location;
        if ("code".equals(form.get("response_type"))) {
            String code = UUID.randomUUID().toString();
            codes.put(code, user.path("email").asText());
            location = redirect + "?code=" + code + state;
        } else {
            location = redirect + "#access_token=" + issue(user) + "&token_type=bearer&expires_in=3600" + state;
        }
        ex.getResponseHeaders().set("Location", location);
        ContentServer.send(ex, 302, "text/plain", new byte[0]);
    }

    /** The token endpoint: a code (once) or a refresh token for a new access and refresh token. */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String email = "refresh_token".equals(form.get("grant_type")) ? tokens.remove("r:" + form.get("refresh_token"))
                : codes.remove(String.valueOf(form.get("code")));
        if (email == null) {
            sendJson(ex, 400, json.createObjectNode().put("error", "invalid_grant"));
            return;
        }
        String refresh = UUID.randomUUID().toString();
        tokens.put("r:" + refresh, email);
        String access = issue(user(email));
        ex.getResponseHeaders().add("Set-Cookie", "session=" + access + "; Path=/");
        sendJson(ex, 200, json.createObjectNode().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", 3600));
    }

    /**
     * The app's own access check after a sign-in (api/auth/authorize: appId, providerId, userData
     * {email, access_token}): the access token must be one issued here for that email, and the
     * user not barred from the app (appAccess false); the answer carries the app's own token
     * (abToken) and the user's roles.
     */
    private void affinityAuthorize(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonNode userData = json.readTree(form.containsKey("userData") ? form.get("userData") : "{}");
        String token = userData.path("access_token").asText();
        JsonNode user = byToken(token);
        boolean ok = user != null && user.path("appAccess").asBoolean(true) && user.path("email").asText().equalsIgnoreCase(userData.path("email").asText())
                && server.read("app.json").path("appId").asText().equals(form.get("appId"));
        ObjectNode answer = json.createObjectNode().put("success", ok).put("hasAccess", ok);
        if (ok) {
            answer.put("abToken", issue(user));
            answer.set("roles", user.path("roles"));
        }
        sendJson(ex, ok ? 200 : 401, answer);
    }

    /**
     * The user's kept bookmarks with the posted ones added (by story id), kept and answered. The
     * user is the one whose token (or login session) the request carries; without one it is refused.
     */
    private void syncBookmarks(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonNode user = byToken(bearer(ex));
        if (user == null) {
            sendJson(ex, 401, json.createObjectNode().put("success", false));
            return;
        }
        String email = user.path("email").asText();
        if (!bookmarks.containsKey(email)) {
            bookmarks.put(email, (ArrayNode) user.path("bookmarks").deepCopy());
        }
        ArrayNode kept = bookmarks.get(email);
        for (JsonNode posted : json.readTree(form.containsKey("bookmarks") ? form.get("bookmarks") : "[]")) {
            boolean known = false;
            for (JsonNode b : kept) {
                known |= b.path("storyIdentifier").asText().equals(posted.path("storyIdentifier").asText());
            }
            if (!known) {
                kept.add(posted);
            }
        }
        ObjectNode answer = json.createObjectNode().put("success", true);
        answer.set("bookmarks", kept);
        sendJson(ex, 200, answer);
    }

    private String issue(JsonNode user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.path("email").asText());
        return token;
    }

    private JsonNode findUser(String email, String password) throws IOException {
        JsonNode user = user(email);
        return user != null && user.path("password").asText().equals(password) ? user : null;
    }

    /** The user an issued token names, or null. */
    private JsonNode byToken(String token) throws IOException {
        return token == null || !tokens.containsKey(token) ? null : user(tokens.get(token));
    }

    /** The user with that email, or null. */
    private JsonNode user(String email) throws IOException {
        if (email == null) {
            return null;
        }
        for (JsonNode u : server.read("accounts-users.json").path("users")) {
            if (u.path("email").asText().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The token the request carries: its bearer token, else its login session cookie. */
    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Bearer ") && h.substring(7).trim().length() > 0) {
            return h.substring(7).trim();
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (c.startsWith("session=")) {
                return c.substring("session=".length());
            }
        }
        return null;
    }

    private static String join(JsonNode roles) {
        StringBuilder s = new StringBuilder();
        for (JsonNode r : roles) {
            s.append(s.length() > 0 ? "," : "").append(r.asText());
        }
        return s.toString();
    }

    /**
     * The query's fields, then the body's: a form (application/x-www-form-urlencoded), or a JSON
     * object whose fields are kept as text (objects as their JSON).
     */
    private Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        ContentServer.fields(ex.getRequestURI().getRawQuery(), form);
        String text = ContentServer.body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            for (Iterator<Map.Entry<String, JsonNode>> it = json.readTree(text).fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                form.put(f.getKey(), f.getValue().isTextual() ? f.getValue().asText() : f.getValue().toString());
            }
        } else {
            ContentServer.fields(text, form);
        }
        return form;
    }

    private void sendJson(HttpExchange ex, int code, JsonNode body) throws IOException {
        ContentServer.send(ex, code, "application/json", json.writeValueAsBytes(body));
    }
}
