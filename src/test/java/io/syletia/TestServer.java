package io.syletia;

import io.syletia.utility.Constant;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * Starts the tracking server stand-in (stubs/server) at the port of Constant.default_setting_sever_url,
 * once for the whole JVM, unless one already listens there. Shared by the tests and AppHost.
 */
public final class TestServer {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(port()))
                .inheritIO().start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /** Ends the server that start() began, so that a call finds nobody answering. */
    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    private static int port() throws IOException {
        return new URL(Constant.default_setting_sever_url).getPort();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", port())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
