// Stand-in for the ad servers' image creatives and for an IP camera on the network: neither can be
// had here, so the content server answers for them from names in the request and the content folder.
package com.evrorex.host;

import com.sun.net.httpserver.HttpExchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * /ads/&lt;name&gt;.png: an image creative, drawn in the colour images.json gives the name (as the
 * package images are).
 * /camera/index.html and /camera/snapshot.png: an IP camera's page and its frame, behind HTTP basic
 * auth with the user and password of devices-camera.json (401 with a challenge otherwise).
 */
class DeviceEndpoints {

    /** True when the path is one of these endpoints and the answer is sent. */
    static boolean handle(HttpExchange ex, String path, ContentServer server, File root) throws IOException {
        if (path.startsWith("/ads/") && path.endsWith(".png")) {
            int[] style = server.imageStyle(path.substring("/ads/".length()));
            ContentServer.send(ex, 200, "image/png", ContentServer.png(style[0], style[1], style[2]));
            return true;
        }
        if (path.equals("/camera/index.html") || path.equals("/camera/snapshot.png")) {
            JsonNode account = new ObjectMapper().readTree(new File(root, "devices-camera.json"));
            String expected = "Basic " + Base64.getEncoder().encodeToString((account.path("user").asText() + ":"
                    + account.path("password").asText()).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                ContentServer.send(ex, 401, "text/plain", new byte[0]);
            } else if (path.endsWith(".png")) {
                int[] style = server.imageStyle("devices-camera.png");
                ContentServer.send(ex, 200, "image/png", ContentServer.png(style[0], style[1], style[2]));
            } else {
                ContentServer.send(ex, 200, "text/html", ("<html><body><h3>Hall B camera</h3><img src=\"snapshot.png\"/></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        return false;
    }
}
