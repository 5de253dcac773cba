package com.welralix;

import com.formdev.flatlaf.FlatLightLaf;
import com.welralix.adapter.in.ipc.NamedPipeServer;
import com.welralix.adapter.in.ui.LogViewerWindow;
import com.welralix.adapter.in.ui.MainWindow;
import com.welralix.adapter.in.ui.SplashScreen;
import com.welralix.adapter.in.ui.TrayManager;
import com.welralix.adapter.out.persistence.ConfigManager;
import com.welralix.adapter.out.rclone.RcloneConfigManager;
import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.adapter.out.watcher.FileWatcherService;
import com.welralix.adapter.out.watcher.PollingWatcherService;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;
import com.welralix.domain.service.Debouncer;

import java.awt.AWTException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application — composition root that wires all business and adapter components.
 *
 * <p>Boot sequence:</p>
 * <ol>
 *   <li>Single-instance lock via file lock</li>
 *   <li>Startup splash screen</li>
 *   <li>Load config (first run or cached password or prompt)</li>
 *   <li>Locate rclone binary + configure env-var backends</li>
 *   <li>Wire domain services (Debouncer, FileStateMap, RcloneExecutor)</li>
 *   <li>Start named pipe server for IPC</li>
 *   <li>Initialize file watchers (native + poll) and pull scheduler</li>
 *   <li>Install system tray</li>
 *   <li>Register shutdown hook</li>
 * </ol>
 */
public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    // Gate for pausing sync (pause actions and Stop All Sync)
    private static final AtomicBoolean paused = new AtomicBoolean(false);
    // Set by "Stop All Sync" — watchers are stopped until restarted
    private static final AtomicBoolean watchersStopped = new AtomicBoolean(false);
    // Ensures shutdown runs only once
    private static final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    // Held for the lifetime of the process — releasing it (via JVM exit) frees the lock
    private static java.nio.channels.FileLock instanceLock;

    // Service instances
    private static ConfigManager configManager;
    private static SyncConfig syncConfig;
    private static FileStateMap fileStateMap;
    private static RcloneExecutor rcloneExecutor;
    private static RcloneConfigManager rcloneConfigManager;
    private static Debouncer debouncer;
    private static FileWatcherService fileWatcher;
    private static PollingWatcherService pollingWatcher;
    private static NamedPipeServer pipeServer;
    private static TrayManager trayManager;
    private static MainWindow mainWindow;
    private static ScheduledExecutorService pullScheduler;
    private static ScheduledExecutorService trayRefreshScheduler;

    /**
     * Exits with status 0 when another instance holds the lock or a password dialog is cancelled,
     * and with status 1 on a bad password, a config load failure or any startup error.
     */
    public static void main(String[] args) {
        log.info("WelraLix starting...");

        // 0. Single-instance guard
        if (!acquireInstanceLock()) {
            log.warn("Another instance of WelraLix is already running — aborting startup");
            JOptionPane.showMessageDialog(null,
                    "WelraLix è già in esecuzione.\nNon è possibile avviare una seconda istanza.",
                    "WelraLix",
                    JOptionPane.WARNING_MESSAGE);
            // Status 0 because finding a running instance is not treated as an error.
            System.exit(0);
            return;
        }

        // Init FlatLaf for modern OS-like L&F
        try {
            // The look and feel is set before the splash and password dialogs so they already use
            // it.
            FlatLightLaf.setup();
        } catch (Exception e) {
            log.warn("FlatLaf not available, falling back to system L&F: {}", e.getMessage());
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                log.warn("Could not set system look and feel: {}", ex.getMessage());
            }
        }

        // 1. Show splash screen
        SplashScreen splash = new SplashScreen(5000);
        splash.show();

        // 2. Prompt for master password (or use cached)
        configManager = new ConfigManager();
        // This copy outlives loading and is later handed to crypt remote setup, so it must stay
        // non-null and unzeroed until then.
        char[] passwordCopy = null;

        try {
            if (!configManager.configExists()) {
                // First run — prompt for new master password
                char[] password = promptMasterPassword("Create a master password for WelraLix:");
                if (password == null) {
                    log.info("Password dialog cancelled — exiting");
                    System.exit(0);
                    return;
                }
                // The copy is taken before load is called, so the cache and crypt setup get their
                // own array whatever load does with the one it is given.
                passwordCopy = Arrays.copyOf(password, password.length);
                syncConfig = configManager.load(password);
                // The cache is written only after load returns without throwing.
                configManager.savePasswordCache(passwordCopy);
            } else {
                // Try cached password first
                char[] cached = configManager.loadPasswordCache();
                if (cached != null) {
                    try {
                        passwordCopy = Arrays.copyOf(cached, cached.length);
                        syncConfig = configManager.load(cached);
                    } catch (javax.crypto.AEADBadTagException ignored) {
                        // The copy was taken before load threw, so it is zeroed here and left null
                        // so the prompt loop below runs.
                        Arrays.fill(passwordCopy, '\0');
                        passwordCopy = null;
                        cached = null;
                        // Cached password is wrong — fall through to prompt
                    }
                }
                // Still null when there was no cached password or the cached one was rejected.
                if (syncConfig == null) {
                    // Prompt with retry — max 3 attempts
                    int attempts = 0;
                    // Three tries: after the first and second failures the dialog reports 2 and
                    // then 1 remaining, and the third failure exits.
                    while (attempts < 3) {
                        char[] password = promptMasterPassword("Enter master password:");
                        if (password == null) {
                            log.info("Password dialog cancelled — exiting");
                            System.exit(0);
                            return;
                        }
                        try {
                            passwordCopy = Arrays.copyOf(password, password.length);
                            syncConfig = configManager.load(password);
                            // As on first run, the cache is updated only after the entered
                            // password decrypts the config.
                            configManager.savePasswordCache(passwordCopy);
                            break;
                        } catch (javax.crypto.AEADBadTagException badPw) {
                            Arrays.fill(password, '\0');
                            if (passwordCopy != null) Arrays.fill(passwordCopy, '\0');
                            passwordCopy = null;
                            if (attempts < 2) {
                                JOptionPane.showMessageDialog(null,
                                        "Wrong password. (" + (2 - attempts) + " attempts remaining)",
                                        "WelraLix",
                                        JOptionPane.WARNING_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(null,
                                        "Wrong password — 3 failed attempts. Exiting.",
                                        "WelraLix",
                                        JOptionPane.ERROR_MESSAGE);
                                System.exit(1);
                            }
                            attempts++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Zero the password copy if load failed for any other reason
            if (passwordCopy != null) Arrays.fill(passwordCopy, '\0');
            log.error("Fatal error loading config: {}", e.getMessage(), e);
            JOptionPane.showMessageDialog(null,
                    "Failed to load config:\n" + e.getMessage(),
                    "WelraLix Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // Both values are needed below; this also covers a path that leaves either one unset
        // without exiting.
        if (syncConfig == null || passwordCopy == null) {
            System.exit(1);
            return;
        }

        try {
            // 3. Find rclone binary and configure backends via env vars
            Path rcloneBinary = findRcloneBinary();
            Path rcloneConfigPath = RcloneConfigManager.getDefaultRcloneConfigPath();

            // Build all remote credential env vars
            Map<String, String> remoteEnvVars = RcloneConfigManager.buildRemoteEnvVars(syncConfig);

            // Setup crypt remotes
            rcloneConfigManager = new RcloneConfigManager(rcloneBinary, rcloneConfigPath, syncConfig);
            // Crypt env vars are merged last, so for any key both maps share, the crypt value
            // replaces the remote credential value.
            Map<String, String> cryptEnvVars = rcloneConfigManager.setupCryptRemotes(passwordCopy);
            remoteEnvVars.putAll(cryptEnvVars);

            log.info("Configured {} remote backends via env vars", syncConfig.getRemotes().size());
            fileStateMap = new FileStateMap();

            // 5. Initialize domain services
            debouncer = new Debouncer(syncConfig.getDebounceMs());
            // The executor captures the merged env map at this point; later edits from the UI
            // reach it only through updateCredentialEnvVars.
            rcloneExecutor = new RcloneExecutor(rcloneBinary, rcloneConfigPath, syncConfig,
                    fileStateMap, remoteEnvVars);

            // 6. Start named pipe server
            List<String> syncRoots = new ArrayList<>();
            for (FolderMapping f : syncConfig.getFolders()) {
                syncRoots.add(f.getLocalPath());
            }
            pipeServer = new NamedPipeServer(fileStateMap, syncRoots);
            Thread pipeThread = new Thread(pipeServer, "pipe-server");
            // Daemon thread, so it never keeps the JVM alive by itself; the join below does that.
            pipeThread.setDaemon(true);
            pipeThread.start();

            // 7. Start file watchers
            startWatchers();

            // 8. Start pull scheduler
            startPullScheduler();

            // 9. Install tray icon
            installTray();

            // 10. Periodic tray refresh from the file state map
            trayRefreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "tray-refresh");
                t.setDaemon(true);
                return t;
            });
            // Runs every 2 seconds, with the first refresh 2 seconds after scheduling.
            trayRefreshScheduler.scheduleAtFixedRate(() -> {
                if (trayManager != null) trayManager.refreshFromStateMap();
            }, 2, 2, TimeUnit.SECONDS);

            // 11. Register shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread(Application::shutdown, "shutdown-hook"));

            log.info("WelraLix started successfully — monitoring {} folders",
                    syncConfig.getFolders().size());

            // Block main thread — daemon threads do the actual work.
            // Without this, the main thread returns after tray install and
            // the JVM exits because only daemon threads remain alive.
            Thread.currentThread().join();

        } catch (Exception e) {
            log.error("Fatal error during startup: {}", e.getMessage(), e);
            JOptionPane.showMessageDialog(null,
                    "WelraLix failed to start:\n" + e.getMessage(),
                    "WelraLix Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Prompts the user for the master password.
     *
     * <p>Uses a custom {@link JPanel} instead of {@code JOptionPane.showInputDialog}
     * so that the {@link JPasswordField} can request focus once it has been added
     * to the dialog, via an {@link AncestorListener} on {@code ancestorAdded}.
     * An empty password re-prompts; cancelling returns {@code null}.</p>
     */
    private static char[] promptMasterPassword(String message) {
        // The field is 20 columns wide.
        JPasswordField passwordField = new JPasswordField(20);
        passwordField.setEchoChar('•');

        JPanel panel = new JPanel(new java.awt.BorderLayout(5, 5));
        panel.add(new JLabel(message), java.awt.BorderLayout.NORTH);
        panel.add(passwordField, java.awt.BorderLayout.CENTER);

        // Request focus after the field has been added to the dialog hierarchy.
        passwordField.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Deferred with invokeLater so the focus request runs after the dialog has
                // finished being shown.
                SwingUtilities.invokeLater(passwordField::requestFocusInWindow);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {}

            @Override
            public void ancestorMoved(AncestorEvent event) {}
        });

        int result = JOptionPane.showConfirmDialog(null, panel,
                "WelraLix", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            char[] password = passwordField.getPassword();
            // An empty OK re-prompts by recursion, so each empty submit adds a stack frame until a
            // non-empty value or a cancel.
            if (password.length == 0) {
                JOptionPane.showMessageDialog(null,
                        "Password cannot be empty.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return promptMasterPassword(message);
            }
            return password;
        }
        return null;
    }

    /**
     * Acquires an exclusive file lock to prevent multiple instances of WelraLix
     * from running simultaneously. Returns false if another instance already holds the lock.
     */
    private static boolean acquireInstanceLock() {
        try {
            // The lock lives under LOCALAPPDATA when it is set, and otherwise under .welralix in
            // the user's home directory.
            String appData = System.getenv("LOCALAPPDATA");
            Path lockDir = appData != null
                    ? Paths.get(appData, "WelraLix")
                    : Paths.get(System.getProperty("user.home"), ".welralix");
            Files.createDirectories(lockDir);
            Path lockFile = lockDir.resolve("welralix.lock");
            // The file and channel are deliberately left open; closing the channel would release
            // the lock stored in instanceLock.
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(lockFile.toFile(), "rw");
            java.nio.channels.FileChannel channel = raf.getChannel();
            // Returns null when another process holds the lock; if this JVM already holds it, the
            // exception goes to the catch below, which returns true.
            instanceLock = channel.tryLock();
            return instanceLock != null;
        } catch (Exception e) {
            log.warn("Could not check single-instance lock: {}", e.getMessage());
            return true; // Don't block startup on lock file issues
        }
    }

    /**
     * Finds the rclone binary. Checks in order:
     * <ol>
     *   <li>Working directory (bundled)</li>
     *   <li>%LOCALAPPDATA%\SyncDaemon\rclone.exe</li>
     *   <li>System PATH</li>
     * </ol>
     */
    private static Path findRcloneBinary() throws IOException {
        // Check bundled location (working directory)
        Path workingDir = Paths.get(System.getProperty("user.dir"));
        // Resolved against the working directory, so the bundled binary is found only when the
        // process starts in that directory.
        Path bundled = workingDir.resolve("rclone.exe");
        if (Files.isRegularFile(bundled)) {
            log.info("Using bundled rclone: {}", bundled);
            return bundled;
        }

        // Check LOCALAPPDATA
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            Path appDataRclone = Paths.get(localAppData, "WelraLix", "rclone.exe");
            if (Files.isRegularFile(appDataRclone)) {
                log.info("Using rclone from app data: {}", appDataRclone);
                return appDataRclone;
            }
        }

        // Check PATH
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            // PATH is split on ';', the Windows separator, which matches the .exe lookup.
            for (String dir : pathEnv.split(";")) {
                Path candidate = Paths.get(dir, "rclone.exe");
                if (Files.isRegularFile(candidate)) {
                    log.info("Using rclone from PATH: {}", candidate);
                    return candidate;
                }
            }
        }

        // Reached only when none of the three locations holds a regular file named rclone.exe.
        throw new IOException("rclone.exe not found. Place it alongside sync-daemon.jar or add to PATH.");
    }

    /**
     * Builds new watcher instances on every call; restartWatchersIfStopped relies on this after
     * Stop All Sync has stopped the old ones.
     */
    private static void startWatchers() throws IOException {
        // Native file watcher
        fileWatcher = new FileWatcherService(fileStateMap, debouncer, folder -> {
            // Paused is checked when the callback fires, so a change that arrives while paused is
            // dropped rather than queued.
            if (!paused.get()) {
                rcloneExecutor.push(folder);
            }
        }, syncConfig.getExcludePatterns());

        // Poll watcher
        pollingWatcher = new PollingWatcherService(rcloneExecutor, fileStateMap, folder -> {
            if (!paused.get()) {
                rcloneExecutor.push(folder);
            }
        });

        // Register folders based on watch mode
        for (FolderMapping folder : syncConfig.getFolders()) {
            String mode = folder.getWatchMode();
            // Any mode other than "native" or "poll", including null, takes the auto branch.
            if ("native".equals(mode)) {
                fileWatcher.registerFolder(folder);
            } else if ("poll".equals(mode)) {
                pollingWatcher.registerFolder(folder);
            } else {
                // "auto" — try native watcher first, fall back to poll
                try {
                    fileWatcher.registerFolder(folder);
                    log.info("Auto mode: using native watcher for {}", folder.getLocalPath());
                } catch (Exception e) {
                    log.warn("Auto mode: native watcher failed for {}, falling back to poll: {}",
                            folder.getLocalPath(), e.getMessage());
                    // In auto mode a folder ends up with exactly one watcher: native if
                    // registration succeeds, polling otherwise.
                    pollingWatcher.registerFolder(folder);
                }
            }
        }

        // Start watch thread
        Thread watchThread = new Thread(fileWatcher, "file-watcher");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    private static void startPullScheduler() {
        // Scheduled pull for bidirectional folders
        pullScheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "pull-scheduler");
            t.setDaemon(true);
            return t;
        });

        for (FolderMapping folder : syncConfig.getFolders()) {
            if (folder.isBidirectional()) {
                // Fixed delay: the first pull starts one interval after startup, and each later
                // pull starts one interval after the previous one finishes.
                pullScheduler.scheduleWithFixedDelay(() -> {
                    if (!paused.get()) {
                        // Race condition guard: skip if folder is dirty
                        if (debouncer.isDirty(folder.getLocalPath())) {
                            log.debug("Skipping pull for {} — local changes pending push",
                                    folder.getLocalPath());
                            return;
                        }
                        log.debug("Scheduled pull for: {}", folder.getLocalPath());
                        rcloneExecutor.pull(folder);
                    }
                }, syncConfig.getPullIntervalSeconds(),
                   syncConfig.getPullIntervalSeconds(),
                   TimeUnit.SECONDS);

                log.info("Pull scheduler active for: {} (interval: {}s)",
                        folder.getLocalPath(), syncConfig.getPullIntervalSeconds());
            }
        }
    }

    private static void installTray() throws AWTException {
        trayManager = new TrayManager(fileStateMap);

        LogViewerWindow logViewer = new LogViewerWindow();
        mainWindow = new MainWindow(syncConfig, fileStateMap, updatedConfig -> {
            // OK pressed — save updated config to disk and refresh backend env vars
            try {
                // The new config has to be set before save, so that save writes it rather than the
                // one loaded at startup.
                configManager.setConfig(updatedConfig); // make configManager aware of the new config
                configManager.save();
                // Rebuild env vars for any new/changed remotes
                Map<String, String> updatedEnvVars = RcloneConfigManager.buildRemoteEnvVars(updatedConfig);
                rcloneExecutor.updateCredentialEnvVars(updatedEnvVars);
                log.info("Config saved from UI — refreshed {} remote env vars",
                        updatedConfig.getRemotes().size());
            } catch (Exception e) {
                log.error("Failed to save config from UI: {}", e.getMessage());
                JOptionPane.showMessageDialog(null,
                        "Failed to save config:\n" + e.getMessage(),
                        "WelraLix Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        mainWindow.setConnectionTester((remote, resultCallback) -> {
            // Build env vars from the current config
            Map<String, String> testEnvVars = rcloneExecutor != null
                    ? RcloneConfigManager.buildRemoteEnvVars(syncConfig)
                    : new java.util.HashMap<>();
            String err = rcloneConfigManager.testSftpConnection(remote, testEnvVars);
            resultCallback.accept(err);
        });
        mainWindow.setOnScanRemote((folder, listener) -> rcloneExecutor.scanRemote(folder, listener));
        mainWindow.setOnGetRemoteSize(folder -> {
            // Find the backing RemoteConfig for this folder
            RemoteConfig rc = syncConfig.getRemotes().stream()
                    .filter(r -> r.getName().equals(folder.getRemoteName()))
                    .findFirst().orElse(null);
            if (rc != null && "sftp".equals(rc.getType())) {
                return rcloneExecutor.getRemoteSize(rc, folder.getRemotePath());
            }
            // Sizes are computed only for sftp remotes; -1 signals unknown to the window.
            return -1L; // size unknown for other remote types
        });
        // Wire remote file listing
        mainWindow.setOnListRemote((folder, totalBytes, listener) ->
                rcloneExecutor.listRemoteFiles(folder, totalBytes, listener));
        // Push always runs before pull, and lastSyncTime is set only after both calls have
        // returned.
        mainWindow.setOnSync(folder -> {
            restartWatchersIfStopped();
            rcloneExecutor.push(folder);
            if (folder.isBidirectional()) {
                rcloneExecutor.pull(folder);
            }
            folder.setLastSyncTime(System.currentTimeMillis());
            try { configManager.save(); } catch (Exception ex) {
                log.error("Failed to save lastSyncTime: {}", ex.getMessage());
            }
            // The window update is posted to the Swing event thread because this callback is not
            // known to run on it.
            SwingUtilities.invokeLater(() -> mainWindow.notifySyncStateChanged());
        });
        mainWindow.setOnPause(() -> {
            paused.set(true);
            // Dropping pending debounced pushes keeps changes queued before the pause from firing
            // after it.
            debouncer.cancelAll();
            trayManager.updateState(TrayManager.DaemonState.PAUSED);
            log.info("Sync paused from main window");
        });
        mainWindow.setOnResume(() -> {
            // Restart watchers if they were stopped by "Stop All Sync"
            restartWatchersIfStopped();
            paused.set(false);
            trayManager.updateState(TrayManager.DaemonState.RUNNING);
            log.info("Sync resumed from main window");
        });

        // Wire file tree and live log to current watchers
        if (fileWatcher != null) mainWindow.connectFileWatcher(fileWatcher);
        mainWindow.connectSyncEvents(rcloneExecutor);

        // Wire single-path sync from file tree context menu
        mainWindow.setOnSyncPath((folder, relPath, isDir) -> {
            restartWatchersIfStopped();
            return rcloneExecutor.syncPath(folder, relPath, isDir);
        });

        // Wire single-path listing from browse dialog
        mainWindow.setOnListRemotePath((folder, subPath, isDir, listener) ->
                rcloneExecutor.listRemotePath(folder, subPath, isDir, listener));

        // Does the same as Resume in the main window.
        trayManager.setOnStartSync(() -> {
            // Resume: restart watchers if stopped (same as MainWindow Resume)
            restartWatchersIfStopped();
            paused.set(false);
            trayManager.updateState(TrayManager.DaemonState.RUNNING);
            log.info("Sync resumed by user");
        });
        trayManager.setOnPauseSync(() -> {
            paused.set(true);
            debouncer.cancelAll();
            trayManager.updateState(TrayManager.DaemonState.PAUSED);
            log.info("Sync paused by user");
        });
        trayManager.setOnForceSync(() -> {
            log.info("Force sync triggered by user");
            // Push (and pull bidirectional) all folders on up to 4 threads
            ExecutorService forceSyncPool =
                Executors.newFixedThreadPool(Math.max(1, Math.min(syncConfig.getFolders().size(), 4)), r -> {
                    Thread t = new Thread(r, "force-sync");
                    t.setDaemon(true);
                    return t;
                });
            for (FolderMapping folder : syncConfig.getFolders()) {
                forceSyncPool.submit(() -> {
                    rcloneExecutor.push(folder);
                    if (folder.isBidirectional()) {
                        rcloneExecutor.pull(folder);
                    }
                });
            }
            // Shutdown stops new submissions but lets every queued folder finish; a new pool is
            // created on each click.
            forceSyncPool.shutdown();
        });
        trayManager.setOnStopAllSync(() -> {
            log.info("Stop All Sync requested by user — releasing all file handles");
            // Setting paused first makes any callback still in flight skip its push while the
            // watchers are being stopped.
            paused.set(true);
            // This flag is what makes the next Sync, Resume or Start Sync rebuild the watchers.
            watchersStopped.set(true);
            debouncer.cancelAll();
            if (fileWatcher != null) fileWatcher.stop();
            if (pollingWatcher != null) pollingWatcher.shutdown();
            trayManager.updateState(TrayManager.DaemonState.PAUSED);
            trayManager.showNotification("WelraLix",
                "All sync stopped — file handles released",
                java.awt.TrayIcon.MessageType.INFO);
        });
        trayManager.setOnOpenConfig(() -> mainWindow.show());
        trayManager.setOnShowLog(() -> logViewer.show());
        trayManager.setOnExit(() -> {
            log.info("Exit requested by user");
            // The shutdown hook that System.exit triggers calls shutdown again, and the
            // shutdownRequested flag turns that second call into a no-op.
            shutdown();
            System.exit(0);
        });

        trayManager.initialize();
    }

    /**
     * Restarts file watchers if they were stopped by "Stop All Sync".
     * Re-registers all folders and re-wires the UI components.
     * Safe to call when watchers are already running (no-op).
     */
    private static void restartWatchersIfStopped() {
        // compareAndSet lets only one of several concurrent callers perform the restart.
        if (!watchersStopped.compareAndSet(true, false)) return;
        try {
            startWatchers();
            if (mainWindow != null) {
                mainWindow.connectFileWatcher(fileWatcher);
                // The window is reconnected because startWatchers replaced the fileWatcher
                // instance it was connected to.
                mainWindow.connectSyncEvents(rcloneExecutor);
            }
            // A successful restart also unpauses, even when the restart was triggered by a single
            // sync or path sync.
            paused.set(false);
            trayManager.updateState(TrayManager.DaemonState.RUNNING);
            log.info("Watchers restarted after Stop All Sync");
        } catch (IOException e) {
            log.error("Failed to restart watchers: {}", e.getMessage(), e);
            // Mark as stopped again so the operation can be retried
            watchersStopped.set(true);
        }
    }

    private static void shutdown() {
        // Run only once, even if called from both exit action and shutdown hook
        if (!shutdownRequested.compareAndSet(false, true)) return;
        log.info("WelraLix shutting down...");

        // Every service is null-checked because shutdown can run from the hook after a startup
        // failure left some of them unset.
        if (debouncer != null) debouncer.shutdown();
        if (fileWatcher != null) fileWatcher.stop();
        if (pollingWatcher != null) pollingWatcher.shutdown();
        if (pipeServer != null) pipeServer.stop();
        if (trayManager != null) trayManager.dispose();

        // Wait for scheduled pulls to finish gracefully
        if (pullScheduler != null) {
            pullScheduler.shutdown();
            try {
                // Waits at most 3 seconds; if the time runs out the result is ignored and shutdown
                // carries on, and shutdownNow runs only on interrupt.
                pullScheduler.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                pullScheduler.shutdownNow();
            }
        }
        // Tray refresh is stopped without waiting, since its task only reads the state map.
        if (trayRefreshScheduler != null) trayRefreshScheduler.shutdown();

        log.info("WelraLix stopped");
    }
}
