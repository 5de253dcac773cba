/*
 * Starts NamedPipeServer on a daemon thread and talks to its Unix domain socket as a client would.
 * One connection carries several newline-terminated paths, and each gets one line back with a
 * state name. The test also checks that stopping the server removes the socket file.
 */
package com.welralix.adapter.in.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welralix.adapter.out.persistence.ConfigManager;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class NamedPipeServerTest {

    @Test
    void answersTheStateOfEachPathAskedOnOneConnection() throws Exception {
        FileStateMap states = new FileStateMap();
        states.setState("/data/docs/report.txt", FileState.PENDING);
        NamedPipeServer server = new NamedPipeServer(states, List.of("/data/docs"));
        Thread thread = new Thread(server, "pipe-server");
        thread.setDaemon(true);
        thread.start();

        // The socket lives next to the default config file, so this test uses that real location
        // rather than a temporary directory.
        Path socket = ConfigManager.getDefaultConfigPath().resolveSibling("welralix.sock");
        try (SocketChannel channel = connect(socket)) {
            Writer out = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
            // Three paths go out in one write and are answered in order: one recorded as PENDING;
            // one under the root but never recorded, which the test expects as SYNCED; and one
            // that only shares the root's text prefix, expected as UNKNOWN.
            out.write("/data/docs/report.txt\n/data/docs/sub/never-seen.txt\n/data/docs2/x.txt\n");
            out.flush();
            assertEquals("PENDING", in.readLine());
            assertEquals("SYNCED", in.readLine());
            assertEquals("UNKNOWN", in.readLine());
        } finally {
            server.stop();
        }
        assertFalse(Files.exists(socket));
    }

    /** Retries until the server thread has bound the socket; a failed connect closes its channel. */
    private static SocketChannel connect(Path socket) throws Exception {
        // At most 101 attempts, 50 ms apart, about five seconds in all, before the last
        // IOException is rethrown.
        for (int attempt = 0; ; attempt++) {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                channel.connect(UnixDomainSocketAddress.of(socket));
                return channel;
            } catch (IOException e) {
                channel.close();
                if (attempt == 100) throw e;
                Thread.sleep(50);
            }
        }
    }
}
