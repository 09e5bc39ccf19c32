/*
 * Stand-in for the webapp host (webapp.example), which cannot be reached here: a static file
 * server for this folder on 127.0.0.1. It serves webapp/version.json (the version list) and
 * webapp/ralrelor/index.html (the one webapp package).
 *
 * Run from the repository root: java stubs/webapp-server/WebappServer.java <port> [folder]
 */
package webapp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebappServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/webapp-server"));
        System.out.println("Webapp server: http://127.0.0.1:" + server.getAddress().getPort() + "/webapp/version.json");
    }

    /**
     * Serves the files under root on 127.0.0.1 at port (0 picks a free one; read it from the
     * returned server). In .json files "${base}" becomes this server's http://127.0.0.1:port, so
     * the version list can name the packages served here. A missing file answers 404.
     */
    public static HttpServer start(int port, Path root) throws IOException {
        final Path dir = root.toAbsolutePath().normalize();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                String name = file.getFileName() == null ? "" : file.getFileName().toString();
                byte[] body = null;
                if (file.startsWith(dir) && Files.isRegularFile(file) && !name.endsWith(".java")) {
                    body = Files.readAllBytes(file);
                    if (name.endsWith(".json")) {
                        String base = "http://127.0.0.1:" + server.getAddress().getPort();
                        body = new String(body, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
                    }
                }
                String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
                exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
                if (body != null && !head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
