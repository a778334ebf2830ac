/*
 * Stand-in for the XMLTV guide server named by the app's URLZIP string, which is outside and
 * unreachable here. A GET for any path ending in .zip gets a zip, built per request, holding the
 * XMLTV file that the server was started with; anything else gets 404. The app reaches it through
 * the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), URLZIP being
 * http://, so nothing in the app changes for it.
 */
package guideserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GuideServer {
    private final HttpServer server;

    /** Serves xmltv on 127.0.0.1:port; port 0 takes a free one. */
    public GuideServer(int port, File xmltv) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestMethod().equals("GET")
                    || !exchange.getRequestURI().getPath().endsWith(".zip")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry(xmltv.getName()));
                Files.copy(xmltv.toPath(), out);
                out.closeEntry();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
