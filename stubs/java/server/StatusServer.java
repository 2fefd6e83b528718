// Stands in for the app's update and supported-apps server
// (app_scripts/GeneralAppUpdater.php and app_scripts/status_grabber/StatusAppService.php).
// JDK only; run: java stubs/java/server/StatusServer.java <port> <apps.json> <newestVersion>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StatusServer {
    static final String UPDATER = "/app_scripts/GeneralAppUpdater.php";
    static final String APPS = "/app_scripts/status_grabber/StatusAppService.php";

    public static HttpServer start(int port, Path appsFile, int newestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = ex.getRequestURI().getPath();
                if (path.equals(UPDATER)) {
                    if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST only"); return; }
                    String version = null;
                    for (String pair : body.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0 && "AppVersion".equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8)))
                            version = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
                    }
                    long v;
                    try { v = Long.parseLong(version); }
                    catch (NumberFormatException e) { send(ex, 400, "text/plain", "AppVersion missing or not a number"); return; }
                    send(ex, 200, "application/json", "{\"App\":{\"UpdateAvailable\":" + (v < newestVersion) + "}}");
                } else if (path.equals(APPS)) {
                    String apps;
                    try { apps = Files.readString(appsFile); }
                    catch (IOException e) { send(ex, 500, "text/plain", "cannot read " + appsFile); return; }
                    send(ex, 200, "application/json", apps);
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/java/server/StatusServer.java <port> <apps.json> <newestVersion>");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]), Integer.parseInt(args[2]));
        System.out.println("StatusServer listening on http://127.0.0.1:" + s.getAddress().getPort());
    }
}
