package net.evnelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's content server, the one behind BuildConfig.RESOURCE_MANIFEST_URL: it serves a
 * folder (a resource set and its resource-manifest.tsv, e.g. stubs/resources) over plain HTTP on 127.0.0.1.
 * GET of a path under the folder answers the file, anything else 404. A run points the app at it with the
 * system property resource.manifest.url = manifestUrl().
 *
 * <p>Standalone: {@code java stubs/host/net/evnelix/stubs/ResourceServer.java [folder] [port]} serves until
 * stopped.
 */
public final class ResourceServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final List<String> requests = new ArrayList<>();
    private volatile long delayMillis;

    private ResourceServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves folder on a free port of 127.0.0.1. */
    public static ResourceServer start(File folder) throws IOException {
        return new ResourceServer(folder, 0);
    }

    public URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + path);
    }

    public URL manifestUrl() throws IOException {
        return url("resource-manifest.tsv");
    }

    /** The paths asked for so far, in order (e.g. "/settings/ServerLists.ini"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Each answer waits this long first (Long.MAX_VALUE: until a shorter delay is set), so a run can watch a download. */
    public void delay(long millis) {
        delayMillis = millis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ignored = exchange) {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            // The delay is read again while waiting, so a shorter one set later also frees waiting answers.
            for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < delayMillis;) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException stop) {
                    return;
                }
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                    || !file.getPath().startsWith(folder.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/resources");
        ResourceServer server = new ResourceServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Serving " + server.folder + " at " + server.manifestUrl());
    }
}
