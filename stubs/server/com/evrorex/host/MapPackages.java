// Part of the content server stand-in: the map packages (package-map, package-map-thumbs) the app
// downloads at start, built from the content's map modules and its maps/ folder.
package com.evrorex.host;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tiles of every tiled map module (custommap, tiledimage): for each of MapActivity's detail
 * levels (1/8, 1/4, 1/2 of mapW x mapH) a grid of tileSize tiles named
 * &lt;mapDirectory&gt;/map_&lt;125|250|500&gt;_&lt;column&gt;_&lt;row&gt;.&lt;tileExtension&gt;, each a plain placeholder
 * in the colour images.json gives the map directory. package-map-thumbs holds the 1/8 level,
 * package-map the others and the GeoJSON files the modules name in geoJsonFileName (from maps/).
 */
class MapPackages {

    static Map<String, byte[]> entries(ContentServer server, JsonNode config, File root, String name) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        add(server, config.path("modules"), root, name.equals("package-map-thumbs"), entries);
        return entries;
    }

    private static void add(ContentServer server, JsonNode modules, File root, boolean thumbs, Map<String, byte[]> entries) throws IOException {
        for (Iterator<JsonNode> it = modules.elements(); it.hasNext(); ) {
            JsonNode module = it.next();
            JsonNode dic = module.path("genericDictionary");
            String type = module.path("moduleType").asText();
            if ((type.equals("custommap") || type.equals("tiledimage")) && dic.has("mapDirectory")) {
                String dir = dic.path("mapDirectory").asText().replaceFirst("^/", "");
                int[] style = server.imageStyle(dir);
                for (int level : thumbs ? new int[]{125} : new int[]{250, 500}) {
                    tiles(entries, dir, level, dic.path("mapW").asInt(), dic.path("mapH").asInt(),
                            dic.path("tileSize").asInt(256), dic.path("tileExtension").asText("png"), style[2]);
                }
            }
            if (!thumbs && dic.has("geoJsonFileName")) {
                String file = dic.path("geoJsonFileName").asText().replace("cache://", "").replace("support://", "");
                entries.put(file, Files.readAllBytes(new File(root, "maps/" + file).toPath()));
            }
            add(server, module.path("subModules"), root, thumbs, entries);
        }
    }

    private static void tiles(Map<String, byte[]> entries, String dir, int level, int mapW, int mapH, int tileSize, String extension, int color) throws IOException {
        int width = mapW * level / 1000;
        int height = mapH * level / 1000;
        for (int column = 0; column * tileSize < width; column++) {
            for (int row = 0; row * tileSize < height; row++) {
                entries.put(dir + "/map_" + level + "_" + column + "_" + row + "." + extension,
                        ContentServer.png(Math.min(tileSize, width - column * tileSize), Math.min(tileSize, height - row * tileSize), color));
            }
        }
    }
}
