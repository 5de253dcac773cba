/*
 * Answers overlay-state queries over a local socket. run binds the socket and loops on accept,
 * handing each connection to its own daemon thread, which reads request lines and writes back one
 * state name per line. stateOf answers only for paths under a configured sync root and asks the
 * shared FileStateMap for those. stop clears running and closes the server channel, which wakes
 * the blocked accept with an exception and ends the loop, then deletes the socket file.
 */
package com.welralix.adapter.in.ipc;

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
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local IPC endpoint for the shell integration (file manager overlay icons).
 *
 * A Windows named pipe cannot be created from plain Java, so this listens on a Unix-domain
 * socket, {@code welralix.sock} in the application folder. Each request line is an absolute
 * path; each answer line is the FileState of that path, or UNKNOWN outside every sync root.
 */
public class NamedPipeServer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NamedPipeServer.class);

    private final FileStateMap fileStateMap;
    private final List<String> syncRoots;
    private final Path socketPath;
    private volatile boolean running = true;
    private volatile ServerSocketChannel server;

    public NamedPipeServer(FileStateMap fileStateMap, List<String> syncRoots) {
        this.fileStateMap = fileStateMap;
        this.syncRoots = syncRoots;
        // The socket file sits next to the default config file, in the directory run creates if it
        // is missing.
        this.socketPath = ConfigManager.getDefaultConfigPath().resolveSibling("welralix.sock");
    }

    @Override
    public void run() {
        try {
            Files.createDirectories(socketPath.getParent());
            // A socket file left by an earlier run would make bind fail.
            Files.deleteIfExists(socketPath);
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(socketPath));
            log.info("IPC endpoint listening on {}", socketPath);
            // accept blocks here, so clearing running alone does not end the loop; closing the
            // channel in stop is what breaks this wait.
            while (running) {
                SocketChannel client = server.accept();
                // Each client gets its own thread, so a slow or idle client never delays the
                // others, and daemon threads do not keep the JVM alive.
                Thread t = new Thread(() -> serve(client), "pipe-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // After stop, closing the channel makes accept throw, but running is already false
            // then, so that expected exception is not logged as an error.
            if (running) log.error("IPC endpoint unavailable on {}: {}", socketPath, e.getMessage());
        }
    }

    private void serve(SocketChannel client) {
        // Resources close in reverse order, output and input first and the channel last, also when
        // reading fails.
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(
                     Channels.newInputStream(client), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(Channels.newOutputStream(client), StandardCharsets.UTF_8)) {
            String line;
            // readLine returns null when the client closes its end, which ends the session
            // normally.
            while ((line = in.readLine()) != null) {
                out.write(stateOf(line.trim()).name() + "\n");
                // Flushing after every answer lets a client that waits for one reply per request
                // read it at once.
                out.flush();
            }
        } catch (IOException e) {
            log.debug("IPC client closed: {}", e.getMessage());
        }
    }

    private FileState stateOf(String path) {
        // Compared in FileStateMap's form: forward slashes, lower case.
        String p = path.replace('\\', '/').toLowerCase();
        for (String root : syncRoots) {
            String r = root.replace('\\', '/').toLowerCase();
            if (!r.endsWith("/")) r += "/";
            // The second test covers the root itself given without a trailing separator: root
            // "C:\Sync" becomes "c:/sync/", and request "C:\Sync" gives "c:/sync" plus "/", which
            // equals it. "C:\SyncOther\a" becomes "c:/syncother/a", which does not start with
            // "c:/sync/", so it gets UNKNOWN.
            if (p.startsWith(r) || (p + "/").equals(r)) {
                return fileStateMap.getState(path);
            }
        }
        return FileState.UNKNOWN;
    }

    public void stop() {
        // running is cleared before the close so that the run loop and its catch both see the
        // shutdown as requested.
        running = false;
        try {
            if (server != null) server.close();
            Files.deleteIfExists(socketPath);
        } catch (IOException e) {
            log.warn("Error closing IPC endpoint: {}", e.getMessage());
        }
    }
}
