// Stand-in for the ad servers' image creatives and for an IP camera on the network: neither can be
// had here, so the content server answers for them from names in the request and the content folder.
package com.evrorex.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * /ads/&lt;name&gt;.png: an image creative, drawn in the colour images.json gives the name (as the
 * package images are).
 */
class DeviceEndpoints {

    /** True when the path is one of these endpoints and the answer is sent. */
    static boolean handle(HttpExchange ex, String path, ContentServer server) throws IOException {
        if (path.startsWith("/ads/") && path.endsWith(".png")) {
            int[] style = server.imageStyle(path.substring("/ads/".length()));
            send(ex, 200, "image/png", ContentServer.png(style[0], style[1], style[2]));
            return true;
        }
        return false;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
