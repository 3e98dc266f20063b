// Stand-in for the game's update server and for the analytics server, neither of which can be had here.
// On 127.0.0.1:18470, where the app's config.json points, it answers the pack config POST at /service
// with an addressList holding checkVersionUrlG, the version check at /version with currentVersion,
// baseUrl, forceUpdate (when the asked gv is below the minimum game version) and forceURI, serves a
// release folder at /release/ with a project.manifest computed from its files (size, md5), and keeps
// and prints the analytics uploads that arrive at /analytics.
// Run: java stubs/server/StandInServer.java RELEASE_DIR CURRENT_VERSION [MIN_GAME_VERSION [FORCE_URI]]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInServer {
    private static final String ADDRESS = "http://127.0.0.1:18470";
    public final List<String> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public StandInServer(File release, String currentVersion, String minGameVersion, String forceURI) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18470), 0);
        http.createContext("/service", exchange -> {
            System.out.println("service: " + body(exchange));
            send(exchange, 200, "{\"addressList\":[{\"key\":\"checkVersionUrlG\",\"address\":\"" + ADDRESS + "/version\"}]}");
        });
        http.createContext("/version", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            System.out.println("version check: " + query);
            String gv = query.replaceAll(".*(^|&)gv=([^&]*).*", "$2");
            boolean force = minGameVersion != null && compareVersion(gv, minGameVersion) < 0;
            send(exchange, 200, "{\"currentVersion\":" + quote(currentVersion) + ",\"baseUrl\":\"" + ADDRESS
                    + "/release/\",\"forceUpdate\":" + force + ",\"forceURI\":" + quote(forceURI == null ? "" : forceURI) + "}");
        });
        http.createContext("/release/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/release/".length());
            File file = new File(release, name);
            if (name.equals("project.manifest")) {
                send(exchange, 200, "{\"version\":" + quote(currentVersion) + ",\"assets\":{" + assets(release.toPath()) + "}}");
            } else if (file.isFile() && file.getCanonicalPath().startsWith(release.getCanonicalPath() + File.separator)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "");
            }
        });
        http.createContext("/analytics", exchange -> {
            String upload = body(exchange);
            uploads.add(upload);
            System.out.println("analytics received: " + upload);
            send(exchange, 200, "{}");
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static String assets(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).sorted().map(path -> {
                try {
                    byte[] bytes = Files.readAllBytes(path);
                    StringBuilder md5 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                        md5.append(String.format("%02x", b));
                    }
                    String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                    return quote(name) + ":{\"size\":" + bytes.length + ",\"md5\":\"" + md5 + "\"}";
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining(","));
        }
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(new File(args[0]), args[1], args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("stand-in update and analytics server on " + ADDRESS);
    }
}
