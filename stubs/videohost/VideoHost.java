/*
 * Stand-in for the video host that Video.vURL names, which cannot be reached here; for the tests
 * only. It serves the files of one folder by their path over HTTP on 127.0.0.1, and answers 404
 * for a path that is not there.
 */
package videohost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoHost {

    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    /** Serves folder on the given port, or on a free one when port is 0. */
    public VideoHost(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
