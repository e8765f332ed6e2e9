/*
 * Serves test images over HTTP on a local ephemeral port and points XrSystem's Config at it. The
 * server starts once per JVM and is shared by every test class.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The stand-in server for the tests.
 */
final class TestHost {

    private static HttpServer sServer;

    /**
     * Serves stubs/images/ on 127.0.0.1, plus a body that is no image at
     * /images/text, and points XrSystem's Config at it.
     */
    static void serve() throws IOException {
        if (sServer == null) {
            // Port 0 lets the system choose a free port; serve reads the port back below.
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/images/", exchange -> {
                // Only /images/... is served: //images/... is not found.
                String path = exchange.getRequestURI().toString();
                // The request path maps onto the stubs directory relative to the working
                // directory, e.g. /images/a.png reads stubs/images/a.png.
                File file = new File("stubs" + path);
                byte[] body = path.equals("/images/text") ? "no image".getBytes()
                        : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            sServer.start();
        }
        // A new Config on every call, so one test's port change does not carry into the next.
        Config config = new Config();
        config.serverIp = "127.0.0.1";
        config.serverPort = sServer.getAddress().getPort();
        XrSystem.setConfig(config);
    }
}
