/*
 * Feeds the comparison table from four sources: a local directory scan, an rclone remote listing,
 * watcher events and sync results. Background threads only compute. Every model change is posted
 * to the EDT, and most are followed by refresh, which rebuilds the model and repaints. currentRoot
 * is written on selection and read from every thread, and it acts as the filter: results or events
 * for any other root are dropped. remoteSnapshots keeps each folder's last finished remote
 * listing, so reselecting a folder shows it without listing again.
 */
package com.welralix.adapter.in.ui;

import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.domain.model.FolderMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordina la tabella "Confronto File" di MainWindow: scansione locale alla selezione di un job,
 * listing remoto di Analizza, aggiornamenti dal watcher e dalle sincronizzazioni.
 * Il modello viene toccato solo sull'EDT.
 */
public class AnalyzeCoordinator {

    private static final Logger log = LoggerFactory.getLogger(AnalyzeCoordinator.class);

    /** Avvia il listing remoto di una cartella. */
    public interface RemoteLister {
        void list(FolderMapping folder, long totalBytes, RcloneExecutor.RemoteFileListListener listener);
    }

    /** Avanzamento di Analizza; i metodi vengono chiamati sull'EDT. */
    public interface ProgressHandler {
        void onProgress(int fileCount, long scannedBytes, long totalBytes);
        void onComplete(int totalFiles, long totalBytes);
        void onError(String message);
    }

    private final SyncTreeTableModel model;
    private final RemoteLister lister;
    /** Voci remote dell'ultima analisi di ogni cartella, per radice locale. */
    private final Map<String, List<Object[]>> remoteSnapshots = new ConcurrentHashMap<>();
    /** Radice locale della cartella mostrata. */
    private volatile String currentRoot;

    public AnalyzeCoordinator(SyncTreeTableModel model, RemoteLister lister) {
        this.model = model;
        this.lister = lister;
    }

    /** Mostra la cartella: scansione locale fuori dall'EDT, poi le voci remote gia' note. */
    public void startLocalScan(FolderMapping folder) {
        String root = folder.getLocalPath();
        // currentRoot is set before the scan starts, so results of a scan begun for a previously
        // selected folder fail the root check and are discarded.
        currentRoot = root;
        // The table is cleared even when the folder has no local path, so rows of the previous
        // folder never remain.
        model.clear();
        if (root == null || root.isEmpty()) return;

        Thread scanner = new Thread(() -> {
            ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<>();
            // The scan runs on the scanner thread, and the queue is read only after scan returns,
            // inside the posted task.
            LocalScanner.scan(root, queue);
            SwingUtilities.invokeLater(() -> {
                // A later selection has replaced this folder on screen.
                if (!root.equals(currentRoot)) return;
                for (Object[] e : queue) {
                    // Each element is read by position in the order of addLocalFile's parameters;
                    // any other element type or order fails here with a ClassCastException on the
                    // EDT.
                    model.addLocalFile((String) e[0], (String) e[1], (long) e[2], (long) e[3], (boolean) e[4]);
                }
                // Remote entries from the last finished analysis of this root are added after the
                // local ones; if none are stored, nothing is added.
                for (Object[] r : remoteSnapshots.getOrDefault(root, List.of())) {
                    model.addRemoteFile((String) r[0], (long) r[1], (long) r[2]);
                }
                refresh();
            });
        }, "local-scan");
        scanner.setDaemon(true);
        scanner.start();
    }

    public void startRemoteScan(FolderMapping folder, long totalBytes, ProgressHandler handler) {
        String root = folder.getLocalPath();
        // root is captured now, so entries that arrive after another folder was selected can be
        // told apart and dropped.
        lister.list(folder, totalBytes, new RcloneExecutor.RemoteFileListListener() {
            @Override
            public void onFile(String relativePath, long size, long modTimeEpoch) {
                SwingUtilities.invokeLater(() -> {
                    // This method only adds rows and never calls refresh; the table is rebuilt
                    // when finishAnalysis or another update runs refresh.
                    if (root.equals(currentRoot)) model.addRemoteFile(relativePath, size, modTimeEpoch);
                });
            }

            @Override
            public void onProgress(long scannedBytes, long total, int fileCount) {
                // Only onFile checks currentRoot, so progress, completion and errors reach the
                // handler even after the folder has changed. The arguments are reordered from
                // (scanned, total, count) to the handler's (count, scanned, total).
                SwingUtilities.invokeLater(() -> handler.onProgress(fileCount, scannedBytes, total));
            }

            @Override
            public void onComplete(int totalFiles, long total) {
                SwingUtilities.invokeLater(() -> handler.onComplete(totalFiles, total));
            }

            @Override
            public void onError(String message) {
                SwingUtilities.invokeLater(() -> handler.onError(message));
            }
        });
    }

    /** Fine di un'analisi (sull'EDT): ricostruisce la tabella e conserva le voci remote. */
    public void finishAnalysis() {
        refresh();
        String root = currentRoot;
        // The snapshot is stored under the root shown at the time of the call and replaces any
        // earlier one; startLocalScan replays it the next time that folder is selected.
        if (root != null) remoteSnapshots.put(root, model.getRemoteSnapshot());
    }

    // ---- Aggiornamenti dal watcher (thread del watcher) ----

    public void onLocalFileCreated(String localRoot, Path path, boolean isDirectory) {
        updateLocal(localRoot, path, isDirectory);
    }

    public void onLocalFileModified(String localRoot, Path path) {
        // The directory flag is read from disk because modification events do not carry one.
        updateLocal(localRoot, path, Files.isDirectory(path));
    }

    public void onLocalFileDeleted(String localRoot, Path path) {
        // This check runs on the watcher thread against the volatile currentRoot, so events for
        // folders not on screen never reach the EDT.
        if (!localRoot.equals(currentRoot)) return;
        String rel = relative(localRoot, path);
        // No attributes are read, because the file is already gone.
        onEdt(() -> model.removeLocalFile(rel));
    }

    // ---- Aggiornamenti dalle sincronizzazioni (thread di rclone) ----

    public void onFileSynced(String localRoot, String relativePath) {
        if (!localRoot.equals(currentRoot)) return;
        Path path = Paths.get(localRoot).resolve(relativePath);
        // Attributes are read on the calling thread before posting, so the EDT does no disk access
        // for this update.
        long[] attrs = readAttributes(path);
        onEdt(() -> {
            // isDirectory is passed as false because transfer events report single files.
            model.updateLocalFile(relativePath, path.toString(), attrs[0], attrs[1], false);
            // After a sync the remote copy matches the local file.
            model.addRemoteFile(relativePath, attrs[0], attrs[1]);
        });
    }

    public void onFileDeletedBySync(String localRoot, String relativePath) {
        if (!localRoot.equals(currentRoot)) return;
        onEdt(() -> {
            // Clearing the remote data first lets removeLocalFile drop the entry altogether.
            model.addRemoteFile(relativePath, 0, 0);
            model.removeLocalFile(relativePath);
        });
    }

    private void updateLocal(String localRoot, Path path, boolean isDirectory) {
        if (!localRoot.equals(currentRoot)) return;
        String rel = relative(localRoot, path);
        long[] attrs = readAttributes(path);
        // Directories get size 0, whatever Files.size returned for them.
        onEdt(() -> model.updateLocalFile(rel, path.toString(), isDirectory ? 0 : attrs[0], attrs[1], isDirectory));
    }

    /** [size, modification time] read from disk, zeros when the file cannot be read. */
    private static long[] readAttributes(Path path) {
        try {
            // A file removed or unreadable between the event and this read gives {0, 0} instead of
            // an exception reaching the caller.
            return new long[]{Files.size(path), Files.getLastModifiedTime(path).toMillis()};
        } catch (IOException e) {
            log.debug("Cannot read attributes of {}: {}", path, e.getMessage());
            return new long[]{0, 0};
        }
    }

    private static String relative(String localRoot, Path path) {
        // Separators become "/" so the keys match rclone's relative paths: root "C:\Sync" and path
        // "C:\Sync\a\b.txt" give "a/b.txt".
        return Paths.get(localRoot).relativize(path).toString().replace('\\', '/');
    }

    private void onEdt(Runnable change) {
        // Each change and the full rebuild after it run in the same EDT task, so the table never
        // paints a change that has not been rebuilt.
        SwingUtilities.invokeLater(() -> {
            change.run();
            refresh();
        });
    }

    private void refresh() {
        // The rebuild happens before the event fires, so listeners read the new rows; like every
        // model access here, this must run on the EDT.
        model.rebuild();
        model.fireTableDataChanged();
    }
}
