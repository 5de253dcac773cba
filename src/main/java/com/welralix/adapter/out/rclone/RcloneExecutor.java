/*
 * Builds rclone command lines and runs them as child processes, reading their merged output line
 * by line. push, pull and syncPath go through transfer, which turns per-file log lines into
 * FileStateMap updates and listener calls, collects other timestamped lines as errors, and lets
 * the exit code decide SYNCED or ERROR for the whole scope. Checks and listings report through
 * listener interfaces; the asynchronous ones run on daemon reader threads and return the process
 * so the caller can stop it. envVars is shared by every start and is swapped as a whole by
 * updateCredentialEnvVars.
 */
package com.welralix.adapter.out.rclone;

import com.google.gson.JsonParser;
import com.welralix.domain.model.FileState;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;
import com.welralix.domain.port.out.SyncExecutorPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs rclone for every sync job: push, pull, single-path sync, check, remote listing and size.
 *
 * Every process gets {@code --config <rclone.conf>}, the RCLONE_CONFIG_* env vars, the exclude
 * patterns as rclone filters and the extra flags from SyncConfig. Transfers run with -v and their
 * log lines ("a/b.txt: Copied (new)", "a/b.txt: Deleted") update the FileStateMap and go to the
 * SyncEventListeners.
 */
public class RcloneExecutor implements SyncExecutorPort {

    private static final Logger log = LoggerFactory.getLogger(RcloneExecutor.class);

    /**
     * This is searched anywhere in a line: "INFO  : a/b.txt: Copied (new)" gives path "a/b.txt"
     * and event "Copied (new)". "Deleted" is the only other event matched.
     */
    private static final Pattern FILE_EVENT = Pattern.compile("INFO\\s+: (.+): (Copied \\(.+\\)|Deleted)$");
    /**
     * Matches the stats line of a check: "Checks: 10 / 50" gives 10 checked out of 50.
     */
    private static final Pattern CHECKS = Pattern.compile("Checks:\\s+(\\d+) / (\\d+)");
    /**
     * Matches the count at the end of a check, such as 3 from "3 differences found".
     */
    private static final Pattern DIFFERENCES = Pattern.compile("(\\d+) differences found");
    /** lsf --format tsp: "2026-01-31 10:00:00;1234;dir/file.txt", directories with size -1 and a trailing "/". */
    private static final Pattern LSF_ENTRY = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d);(-?\\d+);(.+)$");
    /**
     * Matches a log timestamp with an optional level tag such as "ERROR : ". stripLogPrefix
     * removes it, and transfer uses it to tell log lines from the stats block, which has no
     * timestamp.
     */
    private static final Pattern LOG_PREFIX = Pattern.compile("^\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d (\\w+\\s*: )?");
    /**
     * lsf times carry no zone, so readListing reads them in the system default zone.
     */
    private static final DateTimeFormatter LSF_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Listing progress goes out at most once per 200 ms, however many entries arrive.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /** Progress of a {@code rclone check} started by scanRemote. */
    public interface ScanProgressListener {
        void onProgress(int checked, int total, String statusLine);
        void onComplete(boolean success, int differences, String summary);
    }

    /** Entries of a remote listing; directories end with "/". */
    public interface RemoteFileListListener {
        void onFile(String relativePath, long size, long modTimeEpoch);
        void onProgress(long scannedBytes, long totalBytes, int fileCount);
        void onComplete(int totalFiles, long totalBytes);
        void onError(String message);
    }

    /** Files that a transfer copied or deleted, relative to the folder's local root. */
    public interface SyncEventListener {
        void onFileSynced(String localRootPath, String relativePath);
        void onFileDeletedBySync(String localRootPath, String relativePath);
    }

    private final Path rcloneBinary;
    private final Path rcloneConfig;
    private final SyncConfig syncConfig;
    private final FileStateMap fileStateMap;
    /**
     * The map is replaced as a whole and never changed in place, so every process started reads
     * one complete map.
     */
    private volatile Map<String, String> envVars;
    private final List<SyncEventListener> syncEventListeners = new CopyOnWriteArrayList<>();

    public RcloneExecutor(Path rcloneBinary, Path rcloneConfig, SyncConfig syncConfig,
                          FileStateMap fileStateMap, Map<String, String> envVars) {
        this.rcloneBinary = rcloneBinary;
        this.rcloneConfig = rcloneConfig;
        this.syncConfig = syncConfig;
        this.fileStateMap = fileStateMap;
        // The map is copied, so later changes to the caller's map do not reach the commands run
        // here.
        this.envVars = new HashMap<>(envVars);
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or cleared while a transfer thread is iterating
     * over them.
     */
    public void addSyncEventListener(SyncEventListener listener) { syncEventListeners.add(listener); }

    public void clearSyncEventListeners() { syncEventListeners.clear(); }

    /**
     * Replaces the remote credential vars; the crypt vars set up at startup are kept and, as at
     * startup, win over a credential var of the same name.
     */
    public void updateCredentialEnvVars(Map<String, String> credentialEnvVars) {
        // Example: old vars {RCLONE_CONFIG_PASS, RCLONE_CONFIG_A_TYPE} and new
        // {RCLONE_CONFIG_B_TYPE} merge to {RCLONE_CONFIG_B_TYPE, RCLONE_CONFIG_PASS}; the old
        // RCLONE_CONFIG_A_TYPE is dropped.
        Map<String, String> merged = new HashMap<>(credentialEnvVars);
        envVars.forEach((key, value) -> {
            if (isCryptVar(key)) merged.put(key, value);
        });
        // Processes already running keep their environment; the next start reads the new map.
        envVars = merged;
    }

    /** The vars RcloneConfigManager.setupCryptRemotes makes. */
    private static boolean isCryptVar(String key) {
        // matches needs the whole key to fit: "RCLONE_CONFIG_X_CRYPT_PASSWORD" and
        // "RCLONE_CONFIG_X_CRYPT_PASSWORD2" count as crypt vars, while "RCLONE_CONFIG_X_TYPE" does
        // not.
        return key.equals("RCLONE_CONFIG_PASS") || key.matches("RCLONE_CONFIG_.+_CRYPT_PASSWORD2?");
    }

    // ---- Transfers ----

    @Override
    public boolean push(FolderMapping folder) {
        String local = folder.getLocalPath();
        // One-way: the remote mirrors the local folder. Bidirectional: newer files only and no
        // deletions, so that the following pull can still bring remote changes down.
        List<String> args = folder.isBidirectional()
                ? List.of("copy", local, remote(folder), "--update")
                : List.of("sync", local, remote(folder));
        // The local root is both the state scope and the base rclone logs paths against, so logged
        // paths are used unchanged.
        return transfer(folder, args, local, false, UnaryOperator.identity());
    }

    @Override
    public boolean pull(FolderMapping folder) {
        String local = folder.getLocalPath();
        // copy never deletes local files, and --update skips remote files that are older than
        // their local copies.
        return transfer(folder, List.of("copy", remote(folder), local, "--update"), local, false,
                UnaryOperator.identity());
    }

    @Override
    public boolean syncPath(FolderMapping folder, String relativePath, boolean isDirectory) {
        String local = Paths.get(folder.getLocalPath()).resolve(relativePath).toString();
        String remote = remotePath(folder, relativePath);
        // Logged paths are mapped back below relativePath. For directory "docs", a logged "x.txt"
        // becomes "docs/x.txt"; for file "docs/a.txt", any logged name becomes "docs/a.txt".
        List<String> args = new ArrayList<>();
        if (isDirectory) {
            // A directory in a one-way folder uses sync, which also deletes remote files inside it
            // that are missing locally.
            args.addAll(List.of(folder.isBidirectional() ? "copy" : "sync", local, remote));
        } else {
            // copyto copies one file to an exact destination name, not into a directory.
            args.addAll(List.of("copyto", local, remote));
        }
        // In a bidirectional folder, --update is added for files and directories alike, so a newer
        // remote copy is never overwritten.
        if (folder.isBidirectional()) args.add("--update");
        // rclone logs paths relative to the directory it was given, and a copyto by the file name.
        return transfer(folder, args, local, !isDirectory,
                isDirectory ? logged -> relativePath + "/" + logged : logged -> relativePath);
    }

    private boolean transfer(FolderMapping folder, List<String> args, String scope, boolean singleFile,
                             UnaryOperator<String> toRelative) {
        // Events are resolved against the folder's root even when the scope is a single file or a
        // subdirectory.
        String root = folder.getLocalPath();
        List<String> messages = new ArrayList<>();
        int exit;
        try {
            List<String> cmd = new ArrayList<>(args);
            // -v makes rclone print the per-file INFO lines that FILE_EVENT parses; without it
            // there are no per-file states or listener calls.
            cmd.add("-v");
            // rclone refuses filters on a single file ("can't limit to single files").
            exit = run(command(cmd, !singleFile), line -> {
                Matcher m = FILE_EVENT.matcher(line);
                if (m.find()) {
                    onTransferred(root, toRelative.apply(m.group(1)), m.group(2).equals("Deleted"));
                } else if (LOG_PREFIX.matcher(line).find()
                        && !line.contains(" INFO ") && !line.contains(" NOTICE:")) {
                    // Errors and fatal messages; the stats block has no timestamp.
                    messages.add(stripLogPrefix(line));
                }
            });
        } catch (IOException e) {
            // A failure to start and an interrupt both count as exit -1, and their message joins
            // the collected errors.
            messages.add(e.getMessage());
            exit = -1;
        }
        if (exit == 0) {
            // A file scope sets a single entry, while a directory scope is passed whole to
            // markSynced, and on failure to markError.
            if (singleFile) fileStateMap.setState(scope, FileState.SYNCED);
            else fileStateMap.markSynced(scope);
            log.info("rclone {} done: {}", args.get(0), scope);
            return true;
        }
        if (singleFile) fileStateMap.setState(scope, FileState.ERROR);
        else fileStateMap.markError(scope);
        // Collected messages are joined with " | " so a failure with many lines stays on one log
        // line.
        log.error("rclone {} failed for {} (exit {}): {}", args.get(0), scope, exit, String.join(" | ", messages));
        return false;
    }

    private void onTransferred(String root, String relativePath, boolean deleted) {
        // FileStateMap gets the absolute path, while listeners get the root and the relative path.
        String absolute = Paths.get(root).resolve(relativePath).toString();
        if (deleted) {
            fileStateMap.remove(absolute);
        } else {
            fileStateMap.setState(absolute, FileState.SYNCED);
        }
        for (SyncEventListener l : syncEventListeners) {
            try {
                // A failing listener is logged and skipped, so the other listeners still run and
                // the exception never escapes into run's read loop, where it would stop the
                // reading of rclone's output.
                if (deleted) l.onFileDeletedBySync(root, relativePath);
                else l.onFileSynced(root, relativePath);
            } catch (Exception e) {
                log.debug("SyncEventListener error: {}", e.getMessage());
            }
        }
    }

    // ---- Checks ----

    /**
     * @return true when rclone finds no differences
     * @throws IOException when rclone cannot be run
     */
    public boolean check(FolderMapping folder) throws IOException {
        // Output is discarded, and any exit code other than 0, including a failure to reach the
        // remote, returns false.
        return run(command(List.of("check", folder.getLocalPath(), remote(folder)), true), line -> {}) == 0;
    }

    /** Starts a {@code rclone check} with stats every second and returns the running process. */
    public Process scanRemote(FolderMapping folder, ScanProgressListener listener) {
        Process process;
        try {
            // Stats logged at NOTICE level appear without -v and give one CHECKS line per second.
            process = start(command(List.of("check", folder.getLocalPath(), remote(folder),
                    "--stats", "1s", "--stats-log-level", "NOTICE"), true));
        } catch (IOException e) {
            listener.onComplete(false, 0, e.getMessage());
            // On this path the caller gets null, and the outcome arrives only through onComplete.
            return null;
        }
        // The listener is called on this reader thread. Destroying the returned process ends the
        // output, so onComplete still runs with the process's exit code.
        Thread reader = new Thread(() -> {
            int differences = 0;
            String summary = "";
            try (BufferedReader in = reader(process)) {
                String line;
                while ((line = in.readLine()) != null) {
                    Matcher checks = CHECKS.matcher(line);
                    Matcher diff = DIFFERENCES.matcher(line);
                    if (checks.find()) {
                        listener.onProgress(Integer.parseInt(checks.group(1)),
                                Integer.parseInt(checks.group(2)), line.trim());
                    } else if (diff.find()) {
                        differences = Integer.parseInt(diff.group(1));
                        summary = stripLogPrefix(line);
                    } else if (summary.isEmpty() && line.contains("Failed")) {
                        summary = stripLogPrefix(line);
                    }
                }
                int exit = process.waitFor();
                // Success needs both a zero exit code and zero counted differences.
                listener.onComplete(exit == 0 && differences == 0, differences, summary);
            } catch (IOException | InterruptedException e) {
                // The differences counted so far are still passed on.
                listener.onComplete(false, differences, "Scansione interrotta");
            }
        }, "rclone-scan");
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    // ---- Listings ----

    /** Lists the folder's remote side recursively on a reader thread; returns the running process. */
    public Process listRemoteFiles(FolderMapping folder, long totalBytes, RemoteFileListListener listener) {
        Process process;
        try {
            // The whole folder is listed with excludes, and totalBytes goes to progress unchanged.
            process = start(command(lsf(remote(folder)), true));
        } catch (IOException e) {
            listener.onError(e.getMessage());
            return null;
        }
        Thread reader = new Thread(() -> readListing(process, UnaryOperator.identity(), totalBytes, listener),
                "rclone-list");
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Lists one file or directory below the folder, blocking; paths stay relative to the folder. */
    public void listRemotePath(FolderMapping folder, String relativePath, boolean isDirectory,
                               RemoteFileListListener listener) {
        try {
            // Filters are added only for a directory, because rclone refuses them on a single
            // file.
            Process process = start(command(lsf(remotePath(folder, relativePath)), isDirectory));
            // This runs on the caller's thread and returns after onComplete or onError, with -1 as
            // the progress total. Listing directory "docs" turns "x/" into "docs/x/", and listing
            // file "docs/a.txt" reports "docs/a.txt".
            readListing(process, isDirectory ? listed -> relativePath + "/" + listed : listed -> relativePath,
                    -1, listener);
        } catch (IOException e) {
            listener.onError(e.getMessage());
        }
    }

    private static List<String> lsf(String target) {
        // -R lists recursively, and tsp prints time, size and path, separated by ";", in that
        // order.
        return List.of("lsf", "-R", "--format", "tsp", target);
    }

    private void readListing(Process process, UnaryOperator<String> toRelative, long totalBytes,
                             RemoteFileListListener listener) {
        long scannedBytes = 0;
        int fileCount = 0;
        long lastProgress = 0;
        String lastMessage = null;
        try (BufferedReader in = reader(process)) {
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = LSF_ENTRY.matcher(line);
                if (!m.matches()) {
                    // Lines that are not entries are treated as messages; only the last one is
                    // kept, and it is reported if rclone fails.
                    lastMessage = stripLogPrefix(line);
                    continue;
                }
                // Directories arrive with size -1 and are reported with 0.
                long size = Math.max(0, Long.parseLong(m.group(2)));
                long modTime = LocalDateTime.parse(m.group(1), LSF_TIME)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                String path = m.group(3);
                boolean isDir = path.endsWith("/");
                // The trailing "/" is removed before toRelative and put back afterwards, so the
                // mappers see plain paths and directories still end with "/". An entry with size
                // 1234 and path "dir/file.txt" counts one file of 1234 bytes, while "dir/" with
                // size -1 is reported with size 0 and not counted.
                String relative = toRelative.apply(isDir ? path.substring(0, path.length() - 1) : path);
                listener.onFile(isDir ? relative + "/" : relative, size, modTime);
                if (!isDir) {
                    fileCount++;
                    scannedBytes += size;
                }
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first entry always reports. There is no extra
                // report after the last entry, because onComplete carries the final totals.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    listener.onProgress(scannedBytes, totalBytes, fileCount);
                }
            }
            int exit = process.waitFor();
            if (exit == 0) {
                listener.onComplete(fileCount, scannedBytes);
            } else {
                log.warn("rclone lsf failed (exit {}): {}", exit, lastMessage);
                // When rclone printed no message, the exit code is reported instead.
                listener.onError(lastMessage != null ? lastMessage : "rclone exit " + exit);
            }
        } catch (IOException | InterruptedException e) {
            listener.onError(e.getMessage());
        }
    }

    /** Total bytes under remotePath on the remote, or -1 when rclone cannot tell. */
    public long getRemoteSize(RemoteConfig remote, String remotePath) {
        StringBuilder json = new StringBuilder();
        try {
            // Excludes are applied, and the remote is the given name and path as they are, never a
            // folder's crypt remote.
            int exit = run(command(List.of("size", "--json", remote.getName() + ":" + remotePath), true), line -> {
                // Only lines starting with "{" are kept, because log lines share the merged
                // output.
                if (line.startsWith("{")) json.append(line);
            });
            if (exit == 0 && json.length() > 0) {
                // A missing "bytes" field or malformed JSON throws here and ends up as -1 through
                // the catch below.
                return JsonParser.parseString(json.toString()).getAsJsonObject().get("bytes").getAsLong();
            }
            log.warn("rclone size failed for {}:{} (exit {})", remote.getName(), remotePath, exit);
        } catch (Exception e) {
            log.warn("rclone size error for {}:{}: {}", remote.getName(), remotePath, e.getMessage());
        }
        return -1;
    }

    // ---- Process plumbing ----

    /** The folder's remote side: its crypt remote when encrypted at rest, else remoteName:remotePath. */
    private String remote(FolderMapping folder) {
        return folder.isEffectiveEncryptAtRest(syncConfig.isEncryptAtRest())
                ? folder.getCryptRemoteName() + ":"
                : folder.getRcloneRemote();
    }

    private String remotePath(FolderMapping folder, String relativePath) {
        String base = remote(folder);
        // A crypt remote "enc:" plus "a.txt" gives "enc:a.txt", and "remote:backup" plus "a.txt"
        // gives "remote:backup/a.txt".
        return base.endsWith(":") || base.endsWith("/") ? base + relativePath : base + "/" + relativePath;
    }

    private List<String> command(List<String> args, boolean withExcludes) {
        // The order is binary, subcommand and arguments, --config, excludes, then extra flags, so
        // the user's flags always come last.
        List<String> cmd = new ArrayList<>();
        cmd.add(rcloneBinary.toString());
        cmd.addAll(args);
        cmd.add("--config");
        cmd.add(rcloneConfig.toString());
        for (String pattern : withExcludes ? syncConfig.getExcludePatterns() : List.<String>of()) {
            for (String filter : excludeFilters(pattern)) {
                cmd.add("--exclude");
                cmd.add(filter);
            }
        }
        String extra = syncConfig.getExtraRcloneFlags();
        if (extra != null && !extra.isBlank()) {
            // Each whitespace-separated token becomes one argument, and quotes are not
            // interpreted.
            cmd.addAll(Arrays.asList(extra.trim().split("\\s+")));
        }
        return cmd;
    }

    /** rclone filters excluding what FileWatcherService.isExcluded excludes for the pattern. */
    private static List<String> excludeFilters(String pattern) {
        if (pattern.startsWith("*.")) return List.of(pattern);      // files with that extension
        if (pattern.endsWith("/")) return List.of(pattern + "**");  // a directory of that name
        return List.of(pattern, pattern + "/**");                    // a file or directory of that name
    }

    private Process start(List<String> cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child inherits this JVM's environment, and these vars are added to it or override
        // vars of the same name.
        pb.environment().putAll(envVars);
        // stderr is merged into stdout, so a single reader sees errors among the normal lines and
        // the child cannot stall on an unread stderr pipe.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /** Runs rclone to the end, handing each output line to the consumer; returns the exit code. */
    private int run(List<String> cmd, Consumer<String> lines) throws IOException {
        Process process = start(cmd);
        try (BufferedReader in = reader(process)) {
            String line;
            // Output is read to the end before waitFor, so the process never blocks on a full pipe
            // while this thread waits for it.
            while ((line = in.readLine()) != null) {
                log.debug("rclone: {}", line);
                lines.accept(line);
            }
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and rclone is stopped before the interruption is
            // reported as an IOException.
            Thread.currentThread().interrupt();
            process.destroy();
            throw new IOException("interrupted while waiting for rclone", e);
        }
    }

    private static BufferedReader reader(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    private static String stripLogPrefix(String line) {
        // Example: "<timestamp> ERROR : a.txt: failed" becomes "a.txt: failed"; a line without a
        // prefix is only trimmed.
        return LOG_PREFIX.matcher(line).replaceFirst("").trim();
    }
}
