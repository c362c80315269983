// Stand-in for the app's content server (R.string.global_api_base, server_config_url): that server
// can't be had, so this one serves the sample app in a content folder (stubs/content) on 127.0.0.1,
// building each answer from that content and the request, in the shapes the app's code reads.
package com.evrorex.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content folder: app.json (the app ids it answers, its packages, default locale and the current
 * app version), config.json (the app config), locale/&lt;culture&gt;.json (Localization),
 * images.json (colour and size of the placeholder art for each image the config names), and files
 * served as they are under feeds/ and pages/. Each parts/*.json adds to the config what one job
 * needs: its objects merge into the config's, its arrays add to the config's, "shellItems" add to the
 * starting shell's modules and "localization" to every culture's values.
 */
public class ContentServer {

    public static final int PORT = 18080;
    private static final Pattern IMAGE_NAME = Pattern.compile("[\\w@.-]+\\.(png|jpg|jpeg|gif)", Pattern.CASE_INSENSITIVE);

    private final File root;
    private final String zipPassword;
    private final ObjectMapper json = new ObjectMapper();
    private HttpServer server;
    public final AuthEndpoints auth = new AuthEndpoints(this);
    public final ServiceEndpoints services;

    /**
     * @param root        the content folder
     * @param zipPassword the config zip's password, as the app's ConfigService derives it
     */
    public ContentServer(File root, String zipPassword) {
        this.root = root;
        this.zipPassword = zipPassword;
        this.services = new ServiceEndpoints(this, root);
    }

    /** The content folder: system property "content", else stubs/content in the project dir. */
    public static File contentRoot() {
        return new File(System.getProperty("content", new File(System.getProperty("user.dir"), "stubs/content").getPath()));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = fields(ex.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            JsonNode app = read("app.json");
            byte[] body;
            if (path.equals("/api/package/GetCrypticListOfPackages")) {
                if (!app.path("appId").asText().equals(q.get("appId"))) {
                    send(ex, 404, "text/plain", "unknown app".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json", json.writeValueAsBytes(
                        json.createObjectNode().put("payload", encrypt(packageList(app, base, q.get("locale"))))));
            } else if (path.startsWith("/api/package/")) {
                sendPackage(ex, app, path.substring("/api/package/".length()), q);
            } else if (path.equals("/config")) {
                sendPackage(ex, app, "config", codeQuery(app, q));
            } else if (path.equals("/api/update/CheckUpdateStatus") && app.path("appId").asText().equals(q.get("appId"))) {
                send(ex, 200, "application/json", json.writeValueAsBytes(update(app, q)));
            } else if (services.handle(ex, path, q) || DeviceEndpoints.handle(ex, path, this, root)) {
                return;
            } else if (path.startsWith("/search/") && (body = new SearchEndpoint(root).answer(path, q.get("q"))) != null) {
                send(ex, 200, "application/json", body);
            } else if (path.startsWith("/feeds/") || path.startsWith("/pages/")) {
                File file = new File(root, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, path.endsWith(".json") ? "application/json" : path.endsWith(".xml") ? "application/rss+xml" : "text/html", Files.readAllBytes(file.toPath()));
                }
            } else if (!auth.handle(ex, path)) {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The config URL is asked for by app code (code=...), the package URLs by appid. */
    private Map<String, String> codeQuery(JsonNode app, Map<String, String> q) throws IOException {
        if (!app.path("code").asText().equals(q.get("code"))) {
            return q;
        }
        q.put("appid", config().path("settings").path("appId").asText());
        return q;
    }

    /** PackageConfig{packages:[{name,url,version,locale,load}]} for the asked language. */
    private String packageList(JsonNode app, String base, String language) throws IOException {
        String culture = culture(app, language);
        String appId = config().path("settings").path("appId").asText();
        ArrayNode packages = json.createArrayNode();
        for (JsonNode p : app.path("packages")) {
            String name = p.path("name").asText();
            ObjectNode pkg = packages.addObject();
            pkg.put("name", name);
            pkg.put("url", base + "/api/package/" + name + "?appid=" + appId + "&version=" + p.path("version").asInt() + "&locale=" + culture);
            pkg.put("version", p.path("version").asInt());
            pkg.put("locale", culture);
            pkg.put("load", p.path("load").asInt());
        }
        ObjectNode list = json.createObjectNode();
        list.set("packages", packages);
        return json.writeValueAsString(list);
    }

    /** The culture of locale/ that matches the language, else the app's default. */
    private String culture(JsonNode app, String language) {
        String[] files = new File(root, "locale").list();
        if (language != null && files != null) {
            for (String f : files) {
                if (f.equals(language + ".json") || f.startsWith(language + "_")) {
                    return f.substring(0, f.length() - ".json".length());
                }
            }
        }
        return app.path("defaultLocale").asText();
    }

    private void sendPackage(HttpExchange ex, JsonNode app, String name, Map<String, String> q) throws IOException {
        JsonNode config = config();
        if (!config.path("settings").path("appId").asText().equals(q.get("appid"))) {
            send(ex, 404, "text/plain", "unknown app".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] zip;
        if (name.equals("config")) {
            zip = encryptedZip("config.json", json.writeValueAsBytes(config), zipPassword);
        } else if (name.equals("locale")) {
            String culture = q.containsKey("locale") ? q.get("locale") : app.path("defaultLocale").asText();
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            entries.put(culture + ".json", json.writeValueAsBytes(localization(culture)));
            zip = zip(entries);
        } else if (name.startsWith("package-map")) {
            zip = zip(MapPackages.entries(this, config, root, name));
        } else {
            zip = zip(images(config));
        }
        send(ex, 200, "application/zip", zip);
    }

    /** A placeholder PNG for every local image name the config holds, coloured as images.json says. */
    private Map<String, byte[]> images(JsonNode config) throws IOException {
        TreeSet<String> names = new TreeSet<String>();
        collectImageNames(config, names);
        JsonNode styles = read("images.json");
        Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
        for (String name : names) {
            JsonNode s = styles.has(name) ? styles.get(name) : styles.path("default");
            images.put(name, png(s.path("width").asInt(64), s.path("height").asInt(64), Integer.parseInt(s.path("color").asText("cccccc"), 16)));
        }
        return images;
    }

    /** Width, height and colour of the placeholder art images.json gives a name. */
    int[] imageStyle(String name) throws IOException {
        JsonNode styles = read("images.json");
        JsonNode s = styles.has(name) ? styles.get(name) : styles.path("default");
        return new int[]{s.path("width").asInt(64), s.path("height").asInt(64), Integer.parseInt(s.path("color").asText("cccccc"), 16)};
    }

    private static void collectImageNames(JsonNode node, TreeSet<String> names) {
        if (node.isTextual() && IMAGE_NAME.matcher(node.asText()).matches()) {
            names.add(node.asText());
        }
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            collectImageNames(it.next(), names);
        }
    }

    /** The update check's answer: the content's current version and whether the asking one must update. */
    private JsonNode update(JsonNode app, Map<String, String> q) {
        JsonNode u = app.path("update");
        ObjectNode answer = json.createObjectNode();
        answer.put("version", u.path("version").asText());
        answer.put("url", u.path("url").asText());
        answer.put("minOsVersion", u.path("minOsVersion").asText());
        String asked = q.get("version");
        answer.put("mandatory", asked != null && compareVersions(asked, u.path("minVersion").asText("0")) < 0);
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Encrypts as MeatloafUtil.d(payload, false) decrypts: AES/CBC/PKCS7Padding, Base64. Its key
     * derivation asks SecretKeyFactory for a blank algorithm name and fails, so its key and IV
     * stay the zero bytes its key buffer starts with (32 key bytes, 16 IV bytes).
     */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(new byte[16]));
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    /** A one-entry zip, deflated and encrypted with the traditional PKWARE method (ZipCrypto). */
    static byte[] encryptedZip(String name, byte[] data, String password) {
        CRC32 crc = new CRC32();
        crc.update(data);
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            deflated.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        byte[] plain = new byte[12 + deflated.size()];
        new SecureRandom().nextBytes(plain);
        plain[11] = (byte) (crc.getValue() >>> 24);
        System.arraycopy(deflated.toByteArray(), 0, plain, 12, deflated.size());
        int[] keys = {0x12345678, 0x23456789, 0x34567890};
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            updateKeys(keys, b & 0xff);
        }
        for (int i = 0; i < plain.length; i++) {
            int t = (keys[2] & 0xffff) | 2;
            int p = plain[i] & 0xff;
            plain[i] = (byte) (p ^ ((t * (t ^ 1)) >>> 8));
            updateKeys(keys, p);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer zip = ByteBuffer.allocate(30 + 46 + 22 + 2 * nameBytes.length + plain.length).order(ByteOrder.LITTLE_ENDIAN);
        zip.putInt(0x04034b50).putShort((short) 20);
        entryFields(zip, crc.getValue(), plain.length, data.length, nameBytes.length).putShort((short) 0).put(nameBytes).put(plain);
        int central = zip.position();
        zip.putInt(0x02014b50).putShort((short) 20).putShort((short) 20);
        entryFields(zip, crc.getValue(), plain.length, data.length, nameBytes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(0).put(nameBytes);
        int end = zip.position();
        zip.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
                .putInt(end - central).putInt(central).putShort((short) 0);
        return zip.array();
    }

    /** flags (encrypted), method (deflated), time, date, crc, sizes, name length. */
    private static ByteBuffer entryFields(ByteBuffer b, long crc, int compressed, int size, int nameLength) {
        return b.putShort((short) 1).putShort((short) 8).putShort((short) 0).putShort((short) 0x21)
                .putInt((int) crc).putInt(compressed).putInt(size).putShort((short) nameLength);
    }

    private static void updateKeys(int[] keys, int b) {
        keys[0] = crc32(keys[0], b);
        keys[1] = (keys[1] + (keys[0] & 0xff)) * 134775813 + 1;
        keys[2] = crc32(keys[2], keys[1] >>> 24);
    }

    private static int crc32(int crc, int b) {
        int c = (crc ^ b) & 0xff;
        for (int k = 0; k < 8; k++) {
            c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        return c ^ (crc >>> 8);
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] rows = new byte[height * (1 + 3 * width)];
        for (int y = 0, i = 0; y < height; y++) {
            rows[i++] = 0;
            for (int x = 0; x < width; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(idat);
        z.write(rows);
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** config.json with every part merged in. */
    JsonNode config() throws IOException {
        ObjectNode config = (ObjectNode) read("config.json");
        for (JsonNode part : parts()) {
            ObjectNode rest = ((ObjectNode) part).deepCopy();
            rest.remove("localization");
            JsonNode items = rest.remove("shellItems");
            if (items != null) {
                ((ArrayNode) config.path("modules").get(0).path("subModules")).addAll((ArrayNode) items);
            }
            merge(config, rest);
        }
        return config;
    }

    private ObjectNode localization(String culture) throws IOException {
        ObjectNode locale = (ObjectNode) read("locale/" + culture + ".json");
        for (JsonNode part : parts()) {
            if (part.has("localization")) {
                merge((ObjectNode) locale.path("values"), (ObjectNode) part.get("localization"));
            }
        }
        return locale;
    }

    private List<JsonNode> parts() throws IOException {
        List<JsonNode> parts = new ArrayList<JsonNode>();
        String[] names = new File(root, "parts").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                parts.add(read("parts/" + name));
            }
        }
        return parts;
    }

    private static void merge(ObjectNode into, ObjectNode from) {
        for (Iterator<Map.Entry<String, JsonNode>> it = from.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode old = into.get(field.getKey());
            if (old instanceof ObjectNode && field.getValue() instanceof ObjectNode) {
                merge((ObjectNode) old, (ObjectNode) field.getValue());
            } else if (old instanceof ArrayNode && field.getValue() instanceof ArrayNode) {
                ((ArrayNode) old).addAll((ArrayNode) field.getValue());
            } else {
                into.set(field.getKey(), field.getValue());
            }
        }
    }

    JsonNode read(String name) throws IOException {
        return json.readTree(new File(root, name));
    }

    /** Adds the fields of URL-encoded text (a query or a form: a=1&amp;b=2) to the map and returns it. */
    static Map<String, String> fields(String raw, Map<String, String> into) throws IOException {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return into;
    }

    /** The request's body as UTF-8 text. */
    static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
