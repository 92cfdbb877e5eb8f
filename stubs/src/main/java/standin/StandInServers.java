/*
 * Stand-in for the servers the parts talk to, which are not here: one HTTP server
 * on a loopback port given on the command line.
 * - Install statistics service (InstallUtil.LOG_SERVICE_URL): runs reach it as their
 *   HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N); it prints each event's
 *   parameters and answers 200.
 * - Licence server (-Daz.license.url=http://127.0.0.1:N/licence): it refuses every
 *   request and prints that it did.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StandInServers {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServers::installEvent);
        server.createContext("/licence", StandInServers::licenceRequest);
        server.start();
        System.out.println("stand-in servers listening on 127.0.0.1:" + port);
    }

    private static void installEvent(HttpExchange exchange) throws IOException {
        System.out.println("statistics service: " + parameters(exchange.getRequestURI().getRawQuery()));
        answer(exchange, 200, "OK");
    }

    private static void licenceRequest(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String others = query == null || !query.contains("&pk=") ? "" : query.substring(query.indexOf("&pk=") + 1);
        System.out.println("licence server: refused " + exchange.getRequestURI().getPath() + " (" + parameters(others) + ")");
        answer(exchange, 403, "refused");
    }

    private static String parameters(String query) {
        StringBuilder out = new StringBuilder();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (!pair.isEmpty()) {
                out.append(out.length() == 0 ? "" : " ").append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
        }
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
