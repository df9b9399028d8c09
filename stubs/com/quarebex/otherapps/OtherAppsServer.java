// Stand-in for the maker's web service of other apps, which cannot be had here: on the JDK's HTTP server
// at 127.0.0.1, /php/other-apps answers with the apps of a plain text file, one "title##icon file##app id"
// a line, as "title##icon URL##app id" joined by "$$", and /icons/ serves the icons from that file's folder.
// Run: java -cp target/classes com.quarebex.otherapps.OtherAppsServer <apps file> [port]
package com.quarebex.otherapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OtherAppsServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dapps.server=http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(final Path appsFile, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final Path folder = appsFile.toAbsolutePath().getParent();
        server.createContext("/php/other-apps", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String icons = "http://127.0.0.1:" + server.getAddress().getPort() + "/icons/";
                StringBuilder answer = new StringBuilder();
                for (String line : Files.readAllLines(appsFile, StandardCharsets.UTF_8)) {
                    String[] app = line.split("##");
                    if (app.length == 3) {
                        line = app[0] + "##" + icons + app[1] + "##" + app[2];
                    }
                    if (!line.trim().isEmpty()) {
                        answer.append(answer.length() > 0 ? "$$" : "").append(line);
                    }
                }
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icons/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path icon = folder.resolve(exchange.getRequestURI().getPath().substring("/icons/".length()));
                if (Files.isRegularFile(icon)) {
                    send(exchange, 200, Files.readAllBytes(icon));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
