package com.quarano.smartapp;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in server on 8910, run as the start command runs it, and waits on the app's threads. */
public final class TestServer {
    public static Process process;
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static void start() throws Exception {
        // Runs the server's source file on this JDK; stderr joins stdout for one reader.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ApiServer.java", "8910", "stubs/server/config.json").redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the server prints its first line.
        System.out.println("[server] " + lines.readLine());
        // Drains the rest so a full pipe cannot stall the server; every line counts as a request.
        new Thread(() -> lines.lines().forEach(line -> {
            System.out.println("[server] " + line);
            requests.add(line);
        })).start();
    }

    public static void stop() {
        process.destroy();
    }

    /** Waits for a request line that starts with prefix and holds each of parts. */
    public static void awaitRequest(String prefix, String... parts) throws InterruptedException {
        awaitMain(() -> requests.stream().anyMatch(line -> line.startsWith(prefix)
                && List.of(parts).stream().allMatch(line::contains)));
    }

    /** Runs the main looper until condition holds, as the app's threads post to it. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
