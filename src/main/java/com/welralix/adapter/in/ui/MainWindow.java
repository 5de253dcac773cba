/*
 * Drives a Swing desktop window for sync jobs: a toolbar with actions and a progress bar, a job
 * list, an editor for the selected job, a file comparison tree table and a log panel. Selecting a
 * job fills the editor and starts a local scan in the AnalyzeCoordinator, and edits are written
 * back into the shared SyncConfig and persisted through onSave. Analyze runs in stages: a
 * background remote size query, the coordinator's remote listing, then a scan through
 * onScanRemote, ending in finalizeAnalysis. Sync and per-item actions run their callbacks on
 * worker threads and post results back to the event thread with invokeLater. No UI exists until
 * show() builds it on the event thread, and an action whose callback is unset returns without
 * doing anything.
 */
package com.welralix.adapter.in.ui;

import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.adapter.out.watcher.FileWatcherService;
import com.welralix.domain.model.FileStateMap;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MainWindow principale di AtlasDrive.
 * Layout: toolbar | split(sidebar jobs | editor + table + log).
 * Barra di avanzamento nella toolbar (visibile durante scansione/sync).
 * Pannello log in fondo.
 * Right-click context menu sui file per sincronizzare/analizzare singoli elementi.
 */
public class MainWindow {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Null until buildUI runs, and set back to null by dispose(); because the frame only hides on
     * close, show() uses its visibility to choose between bringing it to front and rebuilding.
     */
    private JFrame frame;

    /**
     * Not final because updateConfig swaps it; addJob, removeJob and saveSelectedJob change its
     * folder list and mappings in place, then hand the whole object to onSave.
     */
    private SyncConfig config;
    private final FileStateMap fileStateMap;
    /**
     * Receives the complete config after each edit; when null, every change stays in memory only.
     */
    private final Consumer<SyncConfig> onSave;

    // Componenti UI
    private JList<FolderMapping> jobList;
    /**
     * Mirrors config.getFolders() in the same order, so the list's selected index also indexes the
     * config's folder list until the two are refilled.
     */
    private DefaultListModel<FolderMapping> jobListModel;
    private JTextField sourceField;
    private JComboBox<String> remoteCombo;
    private JTextField remotePathField;
    private JComboBox<String> watchModeCombo;
    private JCheckBox bidiCheckbox;
    private JCheckBox encryptCheckbox;
    private JTable fileTable;
    private SyncTreeTableModel tableModel;
    private LogPanel logPanel;
    private JButton analyzeButton;
    private JButton syncButton;
    private JButton pauseButton;
    private JProgressBar toolbarProgress;
    private JLabel statusBar;
    /**
     * Repeating two-second timer created per build of the window; buildUI and dispose stop the
     * previous one.
     */
    private Timer statusTimer;
    /**
     * Holds only the most recently started one-shot timer that hides the progress bar; operations
     * stop it before showing the bar again.
     */
    private Timer hideTimer;

    // Stato interno
    private volatile boolean paused = false;
    /**
     * Handle of the running difference scan, kept so dispose() can kill it; cleared when the scan
     * reports completion.
     */
    private Process currentScanProcess;
    /**
     * Raised while the editor is filled by code, so listeners that fire during the fill do not
     * save half-loaded values into the selected job.
     */
    private volatile boolean updatingEditor = false;

    // FileWatcherService listener
    private FileWatcherService.FileChangeListener currentFileChangeListener;
    /**
     * Kept together with currentFileChangeListener so the listener can be taken off this watcher
     * when another watcher is connected.
     */
    private FileWatcherService currentWatcher;

    // Coordinatore Analizza
    private AnalyzeCoordinator coordinator;

    // Callback
    private ScanStarter onScanRemote;
    private Consumer<FolderMapping> onSync;
    private Runnable onPause;
    private Runnable onResume;
    /**
     * Takes a remote configuration and a consumer for result messages; it is only passed on to the
     * remote manager dialog.
     */
    private BiConsumer<RemoteConfig, Consumer<String>> connectionTester;
    private RemoteManagerDialog remoteManagerDialog;

    // Remote file listing callback for destination comparison
    private RemoteLister onListRemote;

    // Size estimation before listing
    private RemoteSizer onGetRemoteSize;

    // Per-file/folder sync callback
    private PathSyncer onSyncPath;

    // Per-file/folder listing callback
    private PathLister onListRemotePath;

    // File count callback (for remote folders)
    private RemoteFileCounter onCountRemoteFiles;

    /**
     * Returns the started Process so the window can track it and destroy it in dispose().
     */
    public interface ScanStarter {
        Process start(FolderMapping folder, RcloneExecutor.ScanProgressListener listener);
    }

    /**
     * totalBytes is the value from the size step, or -1 when no sizer is set or the size is
     * unknown.
     */
    public interface RemoteLister {
        Process list(FolderMapping folder, long totalBytes, RcloneExecutor.RemoteFileListListener listener);
    }

    /**
     * Called on the "remote-sizer" worker thread, so it may block; any value of zero or less makes
     * the listing progress indeterminate.
     */
    public interface RemoteSizer {
        long getSize(FolderMapping folder);
    }

    /**
     * Runs on the "sync-path" worker thread; the boolean picks the success or error text shown in
     * the progress bar.
     */
    public interface PathSyncer {
        boolean sync(FolderMapping folder, String relativePath, boolean isDirectory);
    }

    /**
     * Runs on the "analyze-path" worker thread; the window posts each listener callback back to
     * the event thread.
     */
    public interface PathLister {
        void list(FolderMapping folder, String relativePath, boolean isDirectory,
                  RcloneExecutor.RemoteFileListListener listener);
    }

    public interface RemoteFileCounter {
        int count(FolderMapping folder);
    }

    /**
     * Only stores the references; nothing is built until show() is called.
     */
    public MainWindow(SyncConfig config, FileStateMap fileStateMap,
                      Consumer<SyncConfig> onSave) {
        this.config = config;
        this.fileStateMap = fileStateMap;
        this.onSave = onSave;
    }

    /**
     * Each setter just stores its callback; actions read the field when they run, so callbacks can
     * be set before or after the window is shown.
     */
    public void setOnScanRemote(ScanStarter starter) { this.onScanRemote = starter; }

    public void setOnListRemote(RemoteLister lister) { this.onListRemote = lister; }

    public void setOnGetRemoteSize(RemoteSizer sizer) { this.onGetRemoteSize = sizer; }

    public void setOnCountRemoteFiles(RemoteFileCounter counter) { this.onCountRemoteFiles = counter; }

    public void setOnSyncPath(PathSyncer syncer) { this.onSyncPath = syncer; }

    public void setOnListRemotePath(PathLister lister) { this.onListRemotePath = lister; }

    public void setOnSync(Consumer<FolderMapping> onSync) { this.onSync = onSync; }

    public void setOnPause(Runnable onPause) { this.onPause = onPause; }

    public void setOnResume(Runnable onResume) { this.onResume = onResume; }

    public void setConnectionTester(BiConsumer<RemoteConfig, Consumer<String>> tester) {
        this.connectionTester = tester;
    }

    /**
     * Collega l'AnalyzeCoordinator agli eventi di sync.
     */
    public void connectSyncEvents(RcloneExecutor executor) {
        // Clearing the executor's sync listeners first keeps repeated calls from adding a second
        // forwarder from this window.
        executor.clearSyncEventListeners();
        executor.addSyncEventListener(new RcloneExecutor.SyncEventListener() {
            @Override
            public void onFileSynced(String localRootPath, String relativePath) {
                // The coordinator exists only after the file table panel is built, so sync events
                // that arrive earlier are dropped.
                if (coordinator != null) {
                    coordinator.onFileSynced(localRootPath, relativePath);
                }
            }

            @Override
            public void onFileDeletedBySync(String localRootPath, String relativePath) {
                if (coordinator != null) {
                    coordinator.onFileDeletedBySync(localRootPath, relativePath);
                }
            }
        });
    }

    /**
     * Collega il FileWatcherService all'AnalyzeCoordinator per tracciare
     * le modifiche locali in tempo reale.
     */
    public void connectFileWatcher(FileWatcherService watcher) {
        // Remove the previous listener if switching watchers
        if (currentFileChangeListener != null && currentWatcher != null) {
            // Detaches the old listener from the old watcher before replacing both fields, so a
            // switched-out watcher stops feeding the coordinator.
            currentWatcher.removeFileChangeListener(currentFileChangeListener);
        }

        currentWatcher = watcher;
        // Maps watcher events to the coordinator using the folder's local root path, since the
        // coordinator is keyed by local root rather than by mapping.
        currentFileChangeListener = new FileWatcherService.FileChangeListener() {
            @Override
            public void onFileCreated(FolderMapping folder, Path path, boolean isDirectory) {
                if (coordinator != null) {
                    coordinator.onLocalFileCreated(folder.getLocalPath(), path, isDirectory);
                }
            }

            @Override
            public void onFileModified(FolderMapping folder, Path path) {
                if (coordinator != null) {
                    coordinator.onLocalFileModified(folder.getLocalPath(), path);
                }
            }

            @Override
            public void onFileDeleted(FolderMapping folder, Path path) {
                if (coordinator != null) {
                    coordinator.onLocalFileDeleted(folder.getLocalPath(), path);
                }
            }
        };

        watcher.addFileChangeListener(currentFileChangeListener);
    }

    /**
     * Can be called from any thread: the repaint and status text update are posted to the event
     * thread, and a null jobList means the UI is not built yet.
     */
    public void notifySyncStateChanged() {
        SwingUtilities.invokeLater(() -> {
            if (jobList != null) jobList.repaint();
            updateStatusBar();
        });
    }

    public void show() {
        // A visible window is only raised; a hidden or never-built one is rebuilt from scratch on
        // the event thread.
        if (frame != null && frame.isVisible()) { frame.toFront(); return; }
        SwingUtilities.invokeLater(this::buildUI);
    }

    /**
     * Replaces the config and refills the job list from the new folders when the UI exists; the
     * remote combo is refilled too and shows the selected job's remote again.
     */
    public void updateConfig(SyncConfig newConfig) {
        config = newConfig;
        if (jobListModel != null) {
            jobListModel.clear();
            for (FolderMapping f : newConfig.getFolders()) {
                jobListModel.addElement(f);
            }
        }
        refreshRemoteCombo();
    }

    // ---- UI Building ----

    private void buildUI() {
        // Closing only hides the frame. show() then sees it as not visible and builds a whole new
        // window here, so the hidden one and its status timer are released first.
        if (frame != null) frame.dispose();
        if (statusTimer != null) statusTimer.stop();
        frame = new JFrame("AtlasDrive");
        // Closing hides rather than destroys, so the window object and its timers live on until
        // dispose() or the next build.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setSize(1100, 700);
        frame.setMinimumSize(new Dimension(900, 550));
        frame.setLocationRelativeTo(null);

        // Main layout
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Toolbar (north)
        mainPanel.add(createToolbar(), BorderLayout.NORTH);

        // Split pane: left = job list, right = editor + table
        JPanel leftPanel = createJobListPanel();
        // The job list panel is built first because the editor inside the right panel refills the
        // remote combo, which reads the job list's selection.
        JPanel rightPanel = createRightPanel();

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        mainSplit.setDividerLocation(260);
        mainSplit.setContinuousLayout(true);
        mainPanel.add(mainSplit, BorderLayout.CENTER);

        // Status bar (south)
        statusBar = new JLabel(" ");
        statusBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        statusBar.setFont(statusBar.getFont().deriveFont(11f));
        mainPanel.add(statusBar, BorderLayout.SOUTH);

        frame.setContentPane(mainPanel);
        // Filled once right away so the bar is not blank until the status timer's first tick two
        // seconds later.
        updateStatusBar();

        // Selezione primo job
        if (jobListModel.getSize() > 0) {
            // Selection runs onJobSelected, which needs the editor fields, table model and
            // coordinator, so it waits until both panels exist.
            jobList.setSelectedIndex(0);
        }

        // Avvia tailing log
        logPanel.startTailing();

        // Ferma il tailing alla chiusura della finestra, lo riavvia all'apertura
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // windowOpened is delivered only the first time a frame is shown, so the explicit
                // startTailing call above is what starts tailing on each build.
                logPanel.stopTailing();
            }
            @Override
            public void windowOpened(WindowEvent e) {
                logPanel.startTailing();
            }
        });

        // Timer per aggiornare indicatori di sync
        statusTimer = new Timer(2000, e -> {
            updateStatusBar();
            tableModel.refreshStates();
        });
        statusTimer.setRepeats(true);
        statusTimer.start();

        frame.setVisible(true);
    }

    private JToolBar createToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        analyzeButton = new JButton("Analizza");
        analyzeButton.setToolTipText("Confronta file locali e remoti");
        // Analyze and Sync are disabled while either runs and re-enabled when it ends, so only one
        // of those two runs at a time from these buttons.
        analyzeButton.addActionListener(e -> doAnalyze());

        syncButton = new JButton("Sincronizza");
        syncButton.setToolTipText("Avvia la sincronizzazione");
        syncButton.addActionListener(e -> doSync());

        pauseButton = new JButton("Pausa");
        pauseButton.setToolTipText("Metti in pausa la sincronizzazione automatica");
        // The button label swaps between the two actions in togglePause.
        pauseButton.addActionListener(e -> togglePause());

        // Barra di avanzamento — subito dopo Pausa, allineata a sinistra
        toolbarProgress = new JProgressBar();
        toolbarProgress.setPreferredSize(new Dimension(200, 20));
        toolbarProgress.setMaximumSize(new Dimension(300, 20));
        toolbarProgress.setStringPainted(true);
        // Starts hidden with empty text; each operation sets its own text and shows the bar.
        toolbarProgress.setString("");
        toolbarProgress.setVisible(false);

        JButton settingsButton = new JButton("Impostazioni");
        settingsButton.setToolTipText("Impostazioni globali");
        settingsButton.addActionListener(e -> {
            // A new dialog is made per click with the current config; its result only reaches
            // storage through onSave.
            SettingsDialog sd = new SettingsDialog(config, c -> {
                if (onSave != null) onSave.accept(c);
            });
            sd.show(frame);
        });

        JButton remotesButton = new JButton("Gestisci Remoti");
        remotesButton.setToolTipText("Aggiungi/modifica connessioni SFTP, S3, WebDAV");
        remotesButton.addActionListener(e -> openRemoteManager());

        toolbar.add(analyzeButton);
        toolbar.addSeparator(new Dimension(6, 0));
        toolbar.add(syncButton);
        toolbar.addSeparator(new Dimension(6, 0));
        toolbar.add(pauseButton);
        toolbar.addSeparator(new Dimension(12, 0));
        toolbar.add(toolbarProgress);
        // The glue takes the free width, pushing the settings and remotes buttons to the right
        // edge.
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(settingsButton);
        toolbar.addSeparator(new Dimension(6, 0));
        toolbar.add(remotesButton);

        return toolbar;
    }

    private JPanel createJobListPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
        // Keeps the sidebar at least 200 pixels wide when the split divider is dragged left.
        panel.setMinimumSize(new Dimension(200, 0));

        JLabel title = new JLabel("Sync Jobs");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 13f));
        title.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 0));
        panel.add(title, BorderLayout.NORTH);

        jobListModel = new DefaultListModel<>();
        for (FolderMapping f : config.getFolders()) {
            jobListModel.addElement(f);
        }

        jobList = new JList<>(jobListModel);
        jobList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer gets the shared file state map so each job row can show sync indicators;
        // the fixed 80-pixel height spares the list from measuring each cell.
        jobList.setCellRenderer(new JobListCellRenderer(fileStateMap));
        jobList.setFixedCellHeight(80);
        jobList.addListSelectionListener(e -> {
            // Only settled selections pass, so dragging across the list does not start a local
            // scan for every row passed over.
            if (!e.getValueIsAdjusting()) {
                onJobSelected(jobList.getSelectedValue());
            }
        });

        JScrollPane scroll = new JScrollPane(jobList);
        panel.add(scroll, BorderLayout.CENTER);

        // Pulsanti +/-
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        JButton addBtn = new JButton("+ Aggiungi");
        addBtn.addActionListener(e -> addJob());
        JButton removeBtn = new JButton("- Rimuovi");
        removeBtn.addActionListener(e -> removeJob());
        buttons.add(addBtn);
        buttons.add(removeBtn);
        panel.add(buttons, BorderLayout.SOUTH);

        return panel;
    }

    private JPanel createRightPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // --- Editor Job (config: local, remote, path, mode, bidi, encrypt) ---
        JPanel editor = createJobEditorPanel();

        // --- Tabella File ---
        JPanel tablePanel = createFileTablePanel();

        // The log panel is only created here; buildUI starts its tailing after the whole layout
        // exists.
        logPanel = new LogPanel();
        logPanel.setPreferredSize(new Dimension(0, 180));

        // Pannello verticale: [editor + tabella] sopra, [log] sotto — combaciano
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(editor, BorderLayout.NORTH);
        topPanel.add(tablePanel, BorderLayout.CENTER);

        JSplitPane vertSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, logPanel);
        // Gives three quarters of any extra height to the editor and table and one quarter to the
        // log.
        vertSplit.setResizeWeight(0.75);
        vertSplit.setContinuousLayout(true);
        panel.add(vertSplit, BorderLayout.CENTER);

        return panel;
    }

    private JPanel createJobEditorPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("Configurazione Job"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 5, 3, 5);
        // One constraints object is reused for every cell, so each row resets gridx, gridy, fill
        // and weightx it needs; the options row spans all three columns.
        gbc.anchor = GridBagConstraints.WEST;

        // Row 0: Source Path
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Sorgente:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        sourceField = new JTextField(30);
        panel.add(sourceField, gbc);
        gbc.gridx = 2; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        JButton browseBtn = new JButton("Sfoglia...");
        browseBtn.addActionListener(e -> browseSource());
        panel.add(browseBtn, gbc);

        // Row 1: Remote + Path
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(new JLabel("Remoto:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        JPanel remotePanel = new JPanel(new BorderLayout(4, 0));
        remoteCombo = new JComboBox<>();
        // Fixes the combo width at 140 pixels so long remote names do not push the path field
        // aside.
        remoteCombo.setPreferredSize(new Dimension(140, remoteCombo.getPreferredSize().height));
        refreshRemoteCombo();
        remotePathField = new JTextField(20);
        remotePanel.add(remoteCombo, BorderLayout.WEST);
        remotePanel.add(remotePathField, BorderLayout.CENTER);
        panel.add(remotePanel, gbc);

        // Row 2: Options (watch mode, bidirectional, encrypt + Salva Job)
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        // The three mode strings are stored on the mapping as they are; index 0, "auto", is the
        // default used by clearEditor and onJobSelected.
        watchModeCombo = new JComboBox<>(new String[]{"auto", "native", "poll"});
        bidiCheckbox = new JCheckBox("Bidirezionale");
        encryptCheckbox = new JCheckBox("Crittografia");
        optionsPanel.add(new JLabel("Modalita:"));
        optionsPanel.add(watchModeCombo);
        optionsPanel.add(bidiCheckbox);
        optionsPanel.add(encryptCheckbox);

        JButton saveJobBtn = new JButton("Salva Job");
        saveJobBtn.addActionListener(e -> saveSelectedJob());
        optionsPanel.add(Box.createHorizontalStrut(20));
        optionsPanel.add(saveJobBtn);

        panel.add(optionsPanel, gbc);

        // Auto-save on change
        sourceField.addActionListener(e -> saveSelectedJob());
        // The combo also fires when its selection is set by code, so the updatingEditor guard
        // keeps those events from saving.
        remoteCombo.addActionListener(e -> { if (!updatingEditor) saveSelectedJob(); });
        remotePathField.addActionListener(e -> saveSelectedJob());

        return panel;
    }

    // ---- Icone per "espandi tutto" e "comprimi tutto" ----

    private static Icon createExpandAllIcon() {
        // Paints a downward triangle with corners (2,4), (8,12) and (14,4) inside the 16 by 16
        // box; drawing on a copy of the Graphics keeps the hint and colour from reaching the
        // caller, and the copy is disposed.
        return new Icon() {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(60, 130, 60));
                int[] xp = {x + 2, x + 8, x + 14};
                int[] yp = {y + 4, y + 12, y + 4};
                g2.fillPolygon(xp, yp, 3);
                g2.dispose();
            }
        };
    }

    /**
     * Paints a right-pointing triangle with corners (4,2), (12,8) and (4,14) in the same 16 by 16
     * box, on a disposed copy of the Graphics.
     */
    private static Icon createCollapseAllIcon() {
        return new Icon() {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(60, 100, 180));
                int[] xp = {x + 4, x + 12, x + 4};
                int[] yp = {y + 2, y + 8, y + 14};
                g2.fillPolygon(xp, yp, 3);
                g2.dispose();
            }
        };
    }

    private JPanel createFileTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder("Confronto File"));

        tableModel = new SyncTreeTableModel(fileStateMap);
        // The lister lambda reads onListRemote each time it is called, so a lister set after the
        // window is built is still used; with none set, no listing is started.
        coordinator = new AnalyzeCoordinator(tableModel, (folder, totalBytes, listener) -> {
            if (onListRemote != null) {
                onListRemote.list(folder, totalBytes, listener);
            }
        });

        fileTable = new JTable(tableModel);
        fileTable.setRowHeight(22);
        fileTable.setShowGrid(true);
        fileTable.setGridColor(new Color(230, 230, 230));
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Larghezze colonne — prima colonna più larga per l'albero
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        fileTable.getColumnModel().getColumn(2).setPreferredWidth(120);
        fileTable.getColumnModel().getColumn(3).setPreferredWidth(50);
        fileTable.getColumnModel().getColumn(4).setPreferredWidth(120);
        fileTable.getColumnModel().getColumn(5).setPreferredWidth(80);

        // Renderer cella per la colonna Stato
        fileTable.getColumnModel().getColumn(3).setCellRenderer(new StatusCellRenderer());

        // Click sulla prima colonna espande/comprime; popup menu per sync/analisi singolo elemento (right-click)
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = fileTable.rowAtPoint(e.getPoint());
                int col = fileTable.columnAtPoint(e.getPoint());
                // Row indexes go straight to the model since the table has no sorter, so view rows
                // and model rows are the same.
                if (row >= 0 && col == 0 && !e.isPopupTrigger()) {
                    tableModel.toggleExpand(row);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) { handlePopup(e); }

            @Override
            public void mouseReleased(MouseEvent e) { handlePopup(e); }

            private void handlePopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = fileTable.rowAtPoint(e.getPoint());
                if (row < 0) return;
                // Selects the clicked row first so the menu visibly belongs to that row.
                fileTable.setRowSelectionInterval(row, row);
                showFileContextMenu(e.getComponent(), e.getX(), e.getY(), row);
            }
        });

        // Toolbar con pulsanti espandi/comprimi
        JPanel tableToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        JButton expandAllBtn = new JButton(createExpandAllIcon());
        expandAllBtn.setToolTipText("Espandi tutto");
        expandAllBtn.setMargin(new Insets(2, 4, 2, 4));
        expandAllBtn.addActionListener(e -> tableModel.expandAll());

        JButton collapseAllBtn = new JButton(createCollapseAllIcon());
        collapseAllBtn.setToolTipText("Comprimi tutto");
        collapseAllBtn.setMargin(new Insets(2, 4, 2, 4));
        collapseAllBtn.addActionListener(e -> tableModel.collapseAll());

        tableToolbar.add(expandAllBtn);
        tableToolbar.add(collapseAllBtn);
        panel.add(tableToolbar, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(fileTable);
        panel.add(scroll, BorderLayout.CENTER);

        return panel;
    }

    // ---- Analyze ----

    private void doAnalyze() {
        // Needs a selected job with a local path; each refusal shows a warning and leaves the
        // buttons enabled.
        FolderMapping folder = jobList.getSelectedValue();
        if (folder == null) {
            JOptionPane.showMessageDialog(frame,
                "Seleziona un job dalla lista per avviare l'analisi.",
                "Analizza", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (folder.getLocalPath() == null || folder.getLocalPath().isEmpty()) {
            JOptionPane.showMessageDialog(frame,
                "Configura il percorso sorgente prima di analizzare.",
                "Analizza", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Without a remote lister nothing starts, and no message is shown.
        if (onListRemote == null) return;

        // Disable buttons during analysis
        analyzeButton.setEnabled(false);
        syncButton.setEnabled(false);

        // Step 1: get remote size in background
        toolbarProgress.setIndeterminate(true);
        toolbarProgress.setString("Calcolo dimensione remota...");
        // Stops a pending hide from an earlier operation, which would otherwise hide the bar in
        // the middle of this one.
        if (hideTimer != null) hideTimer.stop();
        toolbarProgress.setVisible(true);

        // The size query may block, so it runs off the event thread; the listing then starts back
        // on the event thread because it touches Swing.
        new Thread(() -> {
            final long totalBytes;
            if (onGetRemoteSize != null) {
                totalBytes = onGetRemoteSize.getSize(folder);
            } else {
                totalBytes = -1;
            }

            // Step 2: on EDT, start determinate progress and begin listing
            SwingUtilities.invokeLater(() -> {
                startRemoteListing(folder, totalBytes);
            });
        }, "remote-sizer").start();
    }

    /**
     * With a known size the bar runs in thousandths of the total, so a byte count too large for an
     * int still maps to a 0 to 1000 range.
     */
    private void startRemoteListing(FolderMapping folder, long totalBytes) {
        // Set progress bar to determinate if we know total bytes
        if (totalBytes > 0) {
            toolbarProgress.setIndeterminate(false);
            toolbarProgress.setMinimum(0);
            toolbarProgress.setMaximum(1000);
            toolbarProgress.setValue(0);
            toolbarProgress.setString("0 file — " + formatSize(totalBytes) + " totali");
        } else {
            toolbarProgress.setIndeterminate(true);
            toolbarProgress.setString("Scansione remota...");
        }

        // Start the coordinator's remote scan with progress
        coordinator.startRemoteScan(folder, totalBytes, new AnalyzeCoordinator.ProgressHandler() {
            @Override
            public void onProgress(int fileCount, long scannedBytes, long totalBytes) {
                if (totalBytes > 0) {
                    // Example: 512 MiB scanned of 2 GiB gives 536870912 * 1000 / 2147483648 = 250,
                    // a quarter of the bar; capping at 999 leaves the full bar for onComplete.
                    int steps = (int) Math.min(999, (scannedBytes * 1000L) / totalBytes);
                    toolbarProgress.setValue(steps);
                }
                // The handler's totalBytes parameter shadows the method's argument; the text shows
                // files and bytes seen so far.
                toolbarProgress.setString(
                    fileCount + " file — " + formatSize(scannedBytes)
                );
            }

            @Override
            public void onComplete(int totalFiles, long totalBytes) {
                toolbarProgress.setIndeterminate(false);
                toolbarProgress.setMaximum(1000);
                toolbarProgress.setValue(1000);
                toolbarProgress.setString("Completata — " + totalFiles + " file, " + formatSize(totalBytes));
                // Chains into the difference scan; the buttons stay disabled until that scan
                // finishes and finalizeAnalysis runs.
                doScanPhase(folder);
            }

            @Override
            public void onError(String message) {
                // A listing error skips the scan stage and goes straight to finalizeAnalysis,
                // which re-enables the buttons.
                toolbarProgress.setIndeterminate(false);
                toolbarProgress.setString("Errore listing remoto");
                finalizeAnalysis();
            }
        });
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 5368709120 gives "5.00 GB"; String.format uses
     * the default locale, so the decimal mark can be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Needs onScanRemote to be set, since it is called without a check; its listener may run on
     * another thread, so each update is posted to the event thread.
     */
    private void doScanPhase(FolderMapping folder) {
        toolbarProgress.setString("Verifica differenze...");
        currentScanProcess = onScanRemote.start(folder, new RcloneExecutor.ScanProgressListener() {
            @Override
            public void onProgress(int checked, int total, String statusLine) {
                SwingUtilities.invokeLater(() -> {
                    // Negative counts and a zero total are skipped, which also avoids dividing by
                    // zero; the bar range switches from thousandths to file counts, so 45 of 180
                    // shows "Verifica: 45/180 (25%)".
                    if (checked >= 0 && total > 0) {
                        toolbarProgress.setIndeterminate(false);
                        toolbarProgress.setMaximum(total);
                        toolbarProgress.setValue(checked);
                        int pct = (int) ((checked * 100L) / total);
                        toolbarProgress.setString("Verifica: " + checked + "/" + total + " (" + pct + "%)");
                    }
                });
            }

            @Override
            public void onComplete(boolean success, int differences, String summary) {
                SwingUtilities.invokeLater(() -> {
                    // Clears the handle so dispose() does not try to kill a scan that has already
                    // ended.
                    currentScanProcess = null;
                    toolbarProgress.setString(summary);
                    finalizeAnalysis();
                });
            }
        });
    }

    /**
     * Shared end of the analyze chain for both the scan result and a listing error; it expects to
     * run on the event thread.
     */
    private void finalizeAnalysis() {
        coordinator.finishAnalysis();
        analyzeButton.setEnabled(true);
        syncButton.setEnabled(true);
        toolbarProgress.setIndeterminate(false);
        toolbarProgress.setValue(toolbarProgress.getMaximum());
        // One-shot 5-second timer that hides the bar. Each finished operation starts its own
        // timer, and the next operation stops it before showing the bar again.
        hideTimer = new Timer(5000, e -> toolbarProgress.setVisible(false));
        hideTimer.setRepeats(false);
        hideTimer.start();
    }

    // ---- File context menu (right-click) ----

    private void showFileContextMenu(Component comp, int x, int y, int row) {
        // A row without a node gets no menu; actions apply to the job selected in the sidebar,
        // whose root the node's relative path is resolved against.
        SyncFileNode node = tableModel.getNodeAt(row);
        if (node == null) return;

        FolderMapping folder = jobList.getSelectedValue();
        if (folder == null) return;

        String label = node.isDirectory ? "cartella" : "file";
        JPopupMenu menu = new JPopupMenu();

        JMenuItem syncItem = new JMenuItem("Sincronizza " + label + " \"" + node.getName() + "\"");
        syncItem.addActionListener(e -> doSyncPath(folder, node));
        menu.add(syncItem);

        JMenuItem analyzeItem = new JMenuItem("Analizza " + label + " \"" + node.getName() + "\"");
        analyzeItem.addActionListener(e -> doAnalyzePath(folder, node));
        menu.add(analyzeItem);

        menu.show(comp, x, y);
    }

    /**
     * Unlike Analyze and Sync, this does not disable the toolbar buttons while the single path is
     * synced.
     */
    private void doSyncPath(FolderMapping folder, SyncFileNode node) {
        if (onSyncPath == null) return;

        // Show progress
        if (hideTimer != null) hideTimer.stop();
        toolbarProgress.setVisible(true);
        toolbarProgress.setIndeterminate(true);
        toolbarProgress.setString("Sincronizzazione: " + node.getName() + "...");

        new Thread(() -> {
            // The node's relative path and directory flag are read here on the worker thread and
            // passed to the syncer as they are.
            boolean ok = onSyncPath.sync(folder, node.relativePath, node.isDirectory);
            SwingUtilities.invokeLater(() -> {
                toolbarProgress.setIndeterminate(false);
                toolbarProgress.setString(ok ? "Sincronizzato: " + node.getName() : "Errore sync: " + node.getName());
                toolbarProgress.setValue(toolbarProgress.getMaximum());
                // Refresh states
                tableModel.refreshStates();
                // Hide after 5s
                hideTimer = new Timer(5000, ev -> toolbarProgress.setVisible(false));
                hideTimer.setRepeats(false);
                hideTimer.start();
            });
        }, "sync-path").start();
    }

    /**
     * Each remote file found is posted to the event thread to be added to the table; invokeLater
     * runs posted tasks in order, so the rebuild on completion comes after every file posted
     * before it.
     */
    private void doAnalyzePath(FolderMapping folder, SyncFileNode node) {
        if (onListRemotePath == null) return;

        if (hideTimer != null) hideTimer.stop();
        toolbarProgress.setVisible(true);
        toolbarProgress.setIndeterminate(true);
        toolbarProgress.setString("Analisi: " + node.getName() + "...");

        new Thread(() -> {
            onListRemotePath.list(folder, node.relativePath, node.isDirectory,
                new RcloneExecutor.RemoteFileListListener() {
                    @Override
                    public void onFile(String relativePath, long size, long modTimeEpoch) {
                        SwingUtilities.invokeLater(() -> {
                            // Add remote file to the table
                            tableModel.addRemoteFile(relativePath, size, modTimeEpoch);
                        });
                    }

                    @Override
                    public void onProgress(long scannedBytes, long totalBytes, int fileCount) {
                        SwingUtilities.invokeLater(() -> {
                            toolbarProgress.setString("Analisi: " + fileCount + " file");
                        });
                    }

                    @Override
                    public void onComplete(int totalFiles, long totalBytes) {
                        SwingUtilities.invokeLater(() -> {
                            // The tree is rebuilt once after the batch of added files, then the
                            // table is told all its data changed.
                            tableModel.rebuild();
                            tableModel.fireTableDataChanged();
                            toolbarProgress.setIndeterminate(false);
                            toolbarProgress.setString("Analisi completata: " + totalFiles + " file");
                            toolbarProgress.setValue(toolbarProgress.getMaximum());
                            hideTimer = new Timer(5000, ev -> toolbarProgress.setVisible(false));
                            hideTimer.setRepeats(false);
                            hideTimer.start();
                        });
                    }

                    @Override
                    public void onError(String message) {
                        SwingUtilities.invokeLater(() -> {
                            toolbarProgress.setIndeterminate(false);
                            // On error the bar keeps its last value, shows the message and is
                            // hidden five seconds later.
                            toolbarProgress.setString("Errore: " + message);
                            hideTimer = new Timer(5000, ev -> toolbarProgress.setVisible(false));
                            hideTimer.setRepeats(false);
                            hideTimer.start();
                        });
                    }
                });
        }, "analyze-path").start();
    }

    // ---- Sync ----

    private void doSync() {
        // onSync runs on the "ui-sync" thread and may block; the buttons come back and the status
        // bar and job indicators refresh once it returns.
        FolderMapping folder = jobList.getSelectedValue();
        if (folder == null) {
            JOptionPane.showMessageDialog(frame,
                "Seleziona un job dalla lista per sincronizzare.",
                "Sincronizza", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (onSync == null) return;

        syncButton.setEnabled(false);
        analyzeButton.setEnabled(false);
        if (hideTimer != null) hideTimer.stop();
        toolbarProgress.setVisible(true);
        toolbarProgress.setIndeterminate(true);
        toolbarProgress.setString("Sincronizzazione in corso...");

        new Thread(() -> {
            onSync.accept(folder);
            SwingUtilities.invokeLater(() -> {
                syncButton.setEnabled(true);
                analyzeButton.setEnabled(true);
                toolbarProgress.setIndeterminate(false);
                toolbarProgress.setString("Sincronizzazione completata");
                jobList.repaint();
                updateStatusBar();
                hideTimer = new Timer(5000, e -> toolbarProgress.setVisible(false));
                hideTimer.setRepeats(false);
                hideTimer.start();
            });
        }, "ui-sync").start();
    }

    /**
     * paused is volatile and read by updateStatusBar; after a toggle the label names the action
     * the button now performs, and missing pause or resume callbacks are skipped.
     */
    private void togglePause() {
        if (paused) {
            paused = false;
            pauseButton.setText("Pausa");
            if (onResume != null) onResume.run();
        } else {
            paused = true;
            pauseButton.setText("Riprendi");
            if (onPause != null) onPause.run();
        }
        updateStatusBar();
    }

    // ---- Job Management ----

    private void onJobSelected(FolderMapping folder) {
        // A cleared selection empties both the editor and the comparison table.
        if (folder == null) {
            clearEditor();
            tableModel.clear();
            return;
        }
        updatingEditor = true;
        sourceField.setText(folder.getLocalPath() != null ? folder.getLocalPath() : "");
        remotePathField.setText(folder.getRemotePath() != null ? folder.getRemotePath() : "");
        // A mapping without a watch mode is shown as "auto".
        watchModeCombo.setSelectedItem(folder.getWatchMode() != null ? folder.getWatchMode() : "auto");
        bidiCheckbox.setSelected(folder.isBidirectional());
        // The encryption flag is a Boolean that may be null; null is shown unchecked.
        encryptCheckbox.setSelected(folder.getEncryptAtRest() != null && folder.getEncryptAtRest());

        // Seleziona il remoto nella combo
        if (folder.getRemoteName() != null) {
            // On a non-editable JComboBox a name not among the items leaves the current selection
            // unchanged.
            remoteCombo.setSelectedItem(folder.getRemoteName());
        }
        updatingEditor = false;

        // Scan locale automatico alla selezione del job
        if (coordinator != null) {
            // Every selection, including reselecting after an edit or a removal, starts a new
            // local scan of that job.
            coordinator.startLocalScan(folder);
        }
    }

    private void clearEditor() {
        updatingEditor = true;
        sourceField.setText("");
        remotePathField.setText("");
        watchModeCombo.setSelectedIndex(0);
        bidiCheckbox.setSelected(false);
        encryptCheckbox.setSelected(false);
        updatingEditor = false;
    }

    /**
     * The new job gets mode "auto" and the first configured remote if any; it is added to config
     * without calling onSave, which first happens when the job is saved.
     */
    private void addJob() {
        FolderMapping fm = new FolderMapping();
        fm.setWatchMode("auto");
        if (config.getRemotes() != null && !config.getRemotes().isEmpty()) {
            fm.setRemoteName(config.getRemotes().get(0).getName());
        }
        config.getFolders().add(fm);
        jobListModel.addElement(fm);
        jobList.setSelectedIndex(jobListModel.getSize() - 1);
    }

    private void removeJob() {
        int idx = jobList.getSelectedIndex();
        if (idx < 0) return;
        int confirm = JOptionPane.showConfirmDialog(frame,
                "Rimuovere il job selezionato?", "Conferma",
                JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        // Removal persists right away; the next selection is the same index or the new last one,
        // so removing index 2 of 3 jobs selects index 1.
        FolderMapping fm = jobListModel.get(idx);
        config.getFolders().remove(fm);
        jobListModel.remove(idx);

        if (onSave != null) onSave.accept(config);

        if (jobListModel.getSize() > 0) {
            jobList.setSelectedIndex(Math.min(idx, jobListModel.getSize() - 1));
        } else {
            clearEditor();
            tableModel.clear();
        }
    }

    /**
     * Copies every editor field into the selected mapping in place, trimming both paths, then
     * persists the whole config; skipped while the editor is being filled.
     */
    private void saveSelectedJob() {
        if (updatingEditor) return;
        FolderMapping folder = jobList.getSelectedValue();
        if (folder == null) return;

        folder.setLocalPath(sourceField.getText().trim());
        // With no remote selected the name is stored as an empty string, not null.
        folder.setRemoteName(remoteCombo.getSelectedItem() != null ? remoteCombo.getSelectedItem().toString() : "");
        folder.setRemotePath(remotePathField.getText().trim());
        // The mode combo always holds a selection, since its three items are fixed and
        // onJobSelected and clearEditor set one.
        folder.setWatchMode(watchModeCombo.getSelectedItem().toString());
        folder.setBidirectional(bidiCheckbox.isSelected());
        // Encryption is stored as true or null, never false, matching how onJobSelected reads a
        // null as unchecked.
        folder.setEncryptAtRest(encryptCheckbox.isSelected() ? true : null);

        if (onSave != null) onSave.accept(config);

        jobList.repaint();
    }

    private void browseSource() {
        // The chooser opens at the path currently typed; only directories can be picked.
        JFileChooser chooser = new JFileChooser(sourceField.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Seleziona cartella sorgente");
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            sourceField.setText(chooser.getSelectedFile().getAbsolutePath());
            // A chosen folder is saved at once, without waiting for Enter or the save button.
            saveSelectedJob();
        }
    }

    private void refreshRemoteCombo() {
        // Returns when called before the editor exists, for example from updateConfig.
        if (remoteCombo == null) return;
        // The refill fires the combo's ActionListener, so saves are held off and the selected
        // job's remote is shown again afterwards.
        updatingEditor = true;
        remoteCombo.removeAllItems();
        if (config.getRemotes() != null) {
            for (RemoteConfig rc : config.getRemotes()) {
                remoteCombo.addItem(rc.getName());
            }
        }
        FolderMapping selected = jobList != null ? jobList.getSelectedValue() : null;
        // Restores the selected job's remote, since removing all items changed the combo's
        // selection.
        if (selected != null && selected.getRemoteName() != null) remoteCombo.setSelectedItem(selected.getRemoteName());
        updatingEditor = false;
    }

    private void openRemoteManager() {
        // A new dialog is made each time; its callback persists the config and refills the combo
        // so added or renamed remotes appear.
        remoteManagerDialog = new RemoteManagerDialog(config, () -> {
            if (onSave != null) onSave.accept(config);
            refreshRemoteCombo();
        });
        if (connectionTester != null) {
            remoteManagerDialog.setConnectionTester(connectionTester);
        }
        remoteManagerDialog.show(frame);
    }

    /**
     * The state text follows a fixed priority: paused, then errors, then pending work, otherwise
     * all synced; for example "3 job | 120 file monitorati | In pausa".
     */
    private void updateStatusBar() {
        if (statusBar == null) return;
        int jobCount = config.getFolders().size();
        int fileCount = fileStateMap.size();
        String stateText;
        if (paused) {
            stateText = "In pausa";
        } else if (fileStateMap.hasErrors()) {
            stateText = "Errori rilevati";
        } else if (fileStateMap.hasPending()) {
            stateText = "Sincronizzazione in corso...";
        } else {
            stateText = "Tutti sincronizzati";
        }
        statusBar.setText(jobCount + " job | " + fileCount + " file monitorati | " + stateText);
    }

    /** Dispose: cleanup all resources. */
    public void dispose() {
        // A difference scan still running is killed forcibly.
        if (currentScanProcess != null && currentScanProcess.isAlive()) {
            currentScanProcess.destroyForcibly();
        }
        if (logPanel != null) {
            logPanel.stopTailing();
        }
        if (statusTimer != null) statusTimer.stop();
        if (frame != null) {
            frame.dispose();
            // Setting the frame to null makes a later show() build a new window.
            frame = null;
        }
    }
}
