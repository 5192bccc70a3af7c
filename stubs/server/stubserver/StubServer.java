/*
 * Stand-in for the outside hosts the app's playlists name: the radio station's stream server
 * (a live stream at /stream and its status page /7.html) and the podcast host (an RSS feed at
 * /podcast/feed.xml and the audio files it lists). Not the real servers: every byte is made here.
 * Run alone: java stubs/server/stubserver/StubServer.java [port]   (default PORT, loopback only).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves every reply from the loopback address on one shared instance; /stream connections drive
 * the listener counts that /7.html reports, and stop ends any open stream.
 */
public class StubServer {
    public static final int PORT = 18080;
    public static final int MAX_LISTENERS = 32;
    public static final String SONG_TITLE = "Stub Live Song";

    private static final byte[] TRACK1 = audio(8, 1);
    private static final byte[] TRACK2 = audio(12, 2);
    private static StubServer shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private volatile boolean running = true;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private StubServer(HttpServer server, ExecutorService executor, int port) {
        this.server = server;
        this.executor = executor;
        this.port = port;
    }

    public static synchronized StubServer shared() {
        if (shared == null) {
            try {
                shared = start(PORT);
            } catch (RuntimeException e) {
                // Port held by another process: assume it is a StubServer serving the same content.
                shared = new StubServer(null, null, PORT);
            }
        }
        return shared;
    }

    public static StubServer start(int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "StubServer");
                    t.setDaemon(true);
                    return t;
                }
            });
            final StubServer stub = new StubServer(server, executor, server.getAddress().getPort());
            server.setExecutor(executor);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        stub.handle(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
            return stub;
        } catch (IOException e) {
            throw new RuntimeException("StubServer cannot bind port " + port, e);
        }
    }

    public int port() {
        return port;
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    public void stop() {
        if (server == null) {
            return;
        }
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/audio/track1.mp3")) {
            send(ex, 200, "audio/mpeg", TRACK1);
        } else if (path.equals("/audio/track2.mp3")) {
            send(ex, 200, "audio/mpeg", TRACK2);
        } else if (path.equals("/podcast/feed.xml")) {
            send(ex, 200, "application/rss+xml", text(feed(ex)));
        } else if (path.equals("/stream")) {
            stream(ex);
        } else if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // Stream status, bitrate and song title are fixed here, whereas a SHOUTcast
                // server's /7.html gives its real status, the stream's bitrate and the current
                // title; only the three listener counts change.
                body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + ",128," + SONG_TITLE;
            }
            send(ex, 200, "text/html", text("<html><body>" + body + "</body></html>"));
        } else if (path.equals("/page.html")) {
            send(ex, 200, "text/html", text("<html><head><title>Stub page</title></head>"
                    + "<body><p>This is a web page, not audio.</p></body></html>"));
        } else {
            send(ex, 404, "text/plain", text("Not Found"));
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int offset = 0;
            // Unlike a live station, this stream repeats the same TRACK1 bytes, 1024 every 100 ms,
            // until the client leaves or stop is called.
            while (running) {
                out.write(TRACK1, offset, 1024);
                out.flush();
                offset = (offset + 1024) % (TRACK1.length - 1024);
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // client went away
        } catch (InterruptedException e) {
            // server stopping
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String feed(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Stub Podcast</title><link>" + base + "/</link>"
                + "<description>Two generated episodes.</description>\n"
                + item(base, 1, TRACK1.length, "Mon, 01 Jan 2024 10:00:00 +0000")
                + item(base, 2, TRACK2.length, "Thu, 01 Feb 2024 10:00:00 +0000")
                + "</channel></rss>\n";
    }

    private static String item(String base, int n, int length, String date) {
        return "<item><title>Episode " + n + "</title><description>Stub episode number " + n
                + ".</description><enclosure url=\"" + base + "/audio/track" + n + ".mp3\" length=\""
                + length + "\" type=\"audio/mpeg\"/><pubDate>" + date + "</pubDate></item>\n";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes) with seeded filler bodies. */
    private static byte[] audio(int frames, int seed) {
        byte[] b = new byte[frames * 417];
        int x = seed * 7919;
        for (int i = 0; i < b.length; i++) {
            int f = i % 417;
            if (f == 0) {
                b[i] = (byte) 0xFF;
            } else if (f == 1) {
                b[i] = (byte) 0xFB;
            } else if (f == 2) {
                b[i] = (byte) 0x90;
            } else if (f == 3) {
                b[i] = (byte) 0x64;
            } else {
                x = x * 1103515245 + 12345;
                b[i] = (byte) (x >>> 16);
            }
        }
        return b;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("StubServer serving " + stub.url("/"));
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
