/*
 * Serves the current theme ids as newline-separated UTF-8 text at /themes, on a loopback port
 * taken from a system property. Because the method is synchronized and checks server for null, a
 * repeat call does nothing once a server is running. A bad port number or a bind failure is logged
 * and leaves server null, so a later call tries again.
 */
package io.github.lanlara.kltytonui.dev.debug;

import com.sun.net.httpserver.HttpServer;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.loader.ClientLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A loopback server for external tools, started only when -Dkltytonui.debugPort is set. */
public final class ExternalDebugServer {
    private static HttpServer server;

    private ExternalDebugServer() {}

    public static synchronized void startIfEnabled() {
        String port = System.getProperty("kltytonui.debugPort");
        if (port == null || server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
            server.createContext("/themes", exchange -> {
                // The ids are read again on each request, so every reply shows the theme list at
                // that moment.
                byte[] body = String.join("\n", ClientLoader.themeIdsSnapshot()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        } catch (IOException | NumberFormatException failure) {
            LanlaraUI.LOGGER.warn("Debug server not started on port {}", port, failure);
        }
    }
}
