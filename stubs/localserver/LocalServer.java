// Stand-in for the app's server (the maker's API behind R.string.server_url, which cannot be had): a small working
// replacement on this machine, written from the invokers in service/invokers. It answers each method they call under
// /api/<method> in the shape their parsers read, HttpResponse {"data": ..., "error": {"code", "message"}}, from the
// files of data/ (config, shop list, version, news, upgrade banner, preview images, pack zips), and keeps what the
// track methods post, which tracks.get gives back. Plain JDK + Gson, independent of the app's classes.
// Start: java -cp <gson jar> stubs/localserver/LocalServer.java [port (8765; 0 = a free one)] [data folder]
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalServer {
    /** What each track method must be sent, as the invokers send it. */
    private static final Map<String, String[]> TRACKS = new LinkedHashMap<>();

    static {
        TRACKS.put("actions.track", new String[]{"name", "params"}); // ActionsTrackSyncInvoker
        TRACKS.put("order.track", new String[]{"sku", "oid"});        // PurchaseTrackInvoker
        TRACKS.put("gmv.track", new String[]{"token"});               // GvmTrackInvoker
        TRACKS.put("ad.track", new String[]{"ident", "placement"});   // AdsTrackInvoker
        TRACKS.put("dl.track", new String[]{});                       // DeepLinkTrackInvoker: any parameters
        TRACKS.put("set", new String[]{"token", "service_id"});       // GcmTokeInvoker
    }

    private final HttpServer server;
    private final File data;
    private final List<JsonObject> tracked = new ArrayList<>();

    private LocalServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the files of the data folder. */
    public static LocalServer start(int port, File data) throws IOException {
        LocalServer localServer = new LocalServer(port, data);
        localServer.server.start();
        return localServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give as server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("localserver.port", "8765"));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("localserver.data", "stubs/localserver/data"));
        System.out.println("Local server on " + start(port, data).getUrl() + " with " + data.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()) && !isMultipart(exchange)) {
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            System.out.println(exchange.getRequestMethod() + " " + method + " " + form);
            // Addresses in the data files are written as {base}..., this server's own address as the app reached it
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/";
            switch (method) {
                case "config.get": answerFile(exchange, "config.json", base); break;
                case "shop.list": answerFile(exchange, "shop.json", base); break;
                case "version.check": answerFile(exchange, "version.json", base); break;
                case "news.get": answerFile(exchange, "news.json", base); break;
                case "upgrade.get": answerFile(exchange, "upgrade.json", base); break;
                case "pack.get": answerPack(exchange, form); break;
                case "removebg.get": answerError(exchange, 200, 503, "background removal is not available on this server"); break;
                case "tracks.get": answerTracked(exchange, form.get("method")); break;
                default:
                    if (method.startsWith("files/")) {
                        answerStatic(exchange, method.substring("files/".length()));
                    } else if (TRACKS.containsKey(method)) {
                        track(exchange, method, form);
                    } else {
                        answerError(exchange, 200, 404, "unknown method " + method);
                    }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            answerError(exchange, 500, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void answerFile(HttpExchange exchange, String name, String base) throws IOException {
        String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
        answerData(exchange, JsonParser.parseString(text.replace("{base}", base)));
    }

    /**
     * The zip of a shop pack, in the layout FilterStorage.saveBundle unpacks. An id the shop does not hold gets 404, a
     * paid pack asked without a mode (try, buy with an order id, sub) gets 403; FilterStorage fails on both.
     */
    private void answerPack(HttpExchange exchange, Map<String, String> form) throws IOException {
        String id = form.get("id");
        Boolean free = id == null ? null : isPackFree(id);
        File zip = new File(data, "packs/" + id + ".zip");
        if (free == null || !zip.isFile()) {
            answerError(exchange, 404, 404, "unknown pack " + id);
            return;
        }
        String mode = form.get("mode");
        boolean paidFor = "try".equals(mode) || "sub".equals(mode) || ("buy".equals(mode) && form.get("oid") != null);
        if (!free && !paidFor) {
            answerError(exchange, 403, 403, "pack " + id + " is not free");
            return;
        }
        send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
    }

    /** Whether the shop sells the pack of that id free (a free single-pack item holds it); null when it has no such pack. */
    private Boolean isPackFree(String id) throws IOException {
        Boolean free = null;
        String text = new String(Files.readAllBytes(new File(data, "shop.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement item : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("list")) {
            JsonObject bundle = item.getAsJsonObject();
            for (JsonElement pack : bundle.getAsJsonArray("packs")) {
                if (!pack.getAsJsonObject().get("id").getAsString().equals(id)) continue;
                boolean freeHere = bundle.has("isFree") && bundle.get("isFree").getAsBoolean()
                        && bundle.getAsJsonArray("packs").size() == 1;
                free = (free != null && free) || freeHere;
            }
        }
        return free;
    }

    private void answerStatic(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(data, "files"), name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            answerError(exchange, 404, 404, "no file " + name);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void track(HttpExchange exchange, String method, Map<String, String> form) throws IOException {
        for (String key : TRACKS.get(method)) {
            if (form.get(key) == null) {
                answerError(exchange, 200, 400, method + " needs " + key);
                return;
            }
        }
        if (form.isEmpty()) {
            answerError(exchange, 200, 400, method + " needs parameters");
            return;
        }
        JsonObject record = new JsonObject();
        record.addProperty("method", method);
        record.add("form", new Gson().toJsonTree(form));
        synchronized (tracked) {
            tracked.add(record);
        }
        JsonObject status = new JsonObject();
        status.addProperty("status", true);
        answerData(exchange, status);
    }

    /** What the track methods were sent, oldest first; with ?method=... only that method's. */
    private void answerTracked(HttpExchange exchange, String method) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        synchronized (tracked) {
            for (JsonObject record : tracked) {
                if (method == null || method.equals(record.get("method").getAsString())) list.add(record);
            }
        }
        answerData(exchange, new Gson().toJsonTree(list));
    }

    private void answerData(HttpExchange exchange, JsonElement body) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", body);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerError(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isMultipart(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("multipart/");
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
