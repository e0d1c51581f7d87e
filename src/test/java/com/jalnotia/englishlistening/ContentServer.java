package com.jalnotia.englishlistening;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs stubs/content-server/server.py (the stand-in for all remote hosts) on a free port and points
 * the JVM's proxy settings at it, so the app's own URLs reach it unchanged. https through the proxy
 * is refused by the server, so nothing reaches a real host. {@link #serve} places or overrides one served
 * file (the server's --overlay folder).
 */
public final class ContentServer {
    private static final String[] SCHEMES = {"http", "https"};

    private final Process process;
    private final int port;
    private final Path overlay;

    private ContentServer(Process process, int port, Path overlay) {
        this.process = process;
        this.port = port;
        this.overlay = overlay;
    }

    public static ContentServer start() {
        try {
            Path overlay = Files.createTempDirectory("content-overlay-");
            // --exit-on-stdin-eof: the server also stops when this JVM goes away without stop().
            Process process = new ProcessBuilder("python3", "stubs/content-server/server.py", "--port", "0",
                    "--overlay", overlay.toString(), "--exit-on-stdin-eof").redirectError(ProcessBuilder.Redirect.INHERIT).start();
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
            return new ContentServer(process, port, overlay);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return port;
    }

    /** From now on the server answers http(s)://host/path (given as "host/path") with this text. */
    public void serve(String hostAndPath, String text) {
        Path file = overlay.resolve(hostAndPath);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        try (Stream<Path> files = Files.walk(overlay)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
