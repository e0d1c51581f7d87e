package com.jalnotia.englishlistening;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/content-server/server.py (the stand-in for all remote hosts) on a free port and points
 * the JVM's proxy settings at it, so the app's own URLs reach it unchanged. https through the proxy
 * is refused by the server, so nothing reaches a real host.
 */
public final class ContentServer {
    private static final String[] SCHEMES = {"http", "https"};

    private final Process process;
    private final int port;

    private ContentServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static ContentServer start() {
        try {
            // --exit-on-stdin-eof: the server also stops when this JVM goes away without stop().
            Process process = new ProcessBuilder("python3", "stubs/content-server/server.py", "--port", "0",
                    "--exit-on-stdin-eof").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.US_ASCII)).readLine();
            if (line == null || !line.startsWith("PORT ")) {
                process.destroy();
                throw new IllegalStateException("content server did not start: " + line);
            }
            int port = Integer.parseInt(line.substring(5).trim());
            for (String scheme : SCHEMES) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
            return new ContentServer(process, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return port;
    }

    public void stop() {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
