package com.evtatro.aniwidget.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the web: one small HTTP server on localhost that serves the RSS feeds kept in
 * stubs/feeds/ under /feeds/, and whatever other stand-in services are registered on it (the
 * weather service). Tests and the start point the app's settings at its address.
 */
public class StubWebServer {
    private final HttpServer mServer;

    public StubWebServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/feeds/", exchange -> {
            InputStream in = StubWebServer.class.getResourceAsStream(exchange.getRequestURI().getPath());
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public void handle(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    /** "http://127.0.0.1:<port>" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
