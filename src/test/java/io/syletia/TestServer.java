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
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Ends the server that this JVM started, so that a call finds nobody answering. Each Robolectric
     * sandbox loads this class anew, so the server is found among the JVM's child processes.
     */
    public static synchronized void stop() {
        process = null;
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("stubs/server/server.py"))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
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
