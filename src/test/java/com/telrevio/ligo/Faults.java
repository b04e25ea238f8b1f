package com.telrevio.ligo;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Lets a test make the content server misbehave and catches crashes. The app's HTTP connections
 * ask the JVM's proxy selector where to go: this one counts every request by path, holds a path
 * back for a while, or sends it to a small server of its own that answers with a given status and
 * body. Any exception that no thread catches, which would end the app on a device, fails the test.
 */
final class Faults extends ExternalResource {
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ProxySelector previous;
    private Thread.UncaughtExceptionHandler previousHandler;

    /** Answers the path with this status and body instead of the content server. */
    void answer(String path, int status, String body) {
        answers.put(path, new String[]{String.valueOf(status), body});
    }

    /** Holds each request for the path back for the given time before it goes out. */
    void delay(String path, long millis) {
        delays.put(path, millis);
    }

    int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requests.merge(uri.getPath(), 1, Integer::sum);
                // Like a slow network, the wait is not cut short by an interrupt, which is kept.
                long end = System.currentTimeMillis() + delays.getOrDefault(uri.getPath(), 0L);
                boolean interrupted = false;
                while (System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(end - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(answers.containsKey(uri.getPath())
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @Override
    protected void after() {
        ProxySelector.setDefault(previous);
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        assertEquals("uncaught exceptions", Collections.emptyList(), crashes);
    }
}
