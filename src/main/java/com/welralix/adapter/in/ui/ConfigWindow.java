/*
 * Builds and shows a Swing frame that edits a SyncConfig in place: global settings widgets on top,
 * a six-column table of folder mappings, a remote-scan panel and action buttons. Save copies the
 * widget and table values back into the same config object and passes it to onSave. The remote
 * manager dialog works on that same config and, through its callback, also triggers onSave and
 * refreshes the remote-name dropdown. A scan takes the selected row as a FolderMapping and hands
 * it to the injected ScanStarter, which returns a Process. Progress callbacks are moved onto the
 * Swing event thread before they touch the widgets, and the stored Process lets Cancel kill the
 * scan.
 */
package com.welralix.adapter.in.ui;

import com.welralix.adapter.out.rclone.RcloneExecutor;
import com.welralix.domain.model.FolderMapping;
import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native Swing window for configuring WelraLix folder mappings.
 */
public class ConfigWindow {

    private static final Logger log = LoggerFactory.getLogger(ConfigWindow.class);

    private JFrame frame;
    private JTable folderTable;
    private DefaultTableModel tableModel;
    private JSpinner debounceSpinner;
    private JSpinner pullIntervalSpinner;
    private JCheckBox globalEncryptCheckbox;
    private JTextField excludePatternsField;
    /**
     * Edited in place by saveConfig and shared with each RemoteManagerDialog; buildUI reads it
     * only when a frame is built.
     */
    private SyncConfig config;
    /**
     * May be null; both saveConfig and the remote manager callback check before calling it.
     */
    private Consumer<SyncConfig> onSave;
    private RemoteManagerDialog remoteManagerDialog;

    // ── Scan ────────────────────────────────────────────────────────
    private JProgressBar scanProgressBar;
    private JLabel scanStatusLabel;
    private JButton scanButton;
    private JButton cancelScanButton;

    /**
     * Set by startScan and cleared by onComplete or cancelScan, so it is non-null only while a
     * scan is running.
     */
    private Process currentScanProcess;
    /**
     * When null, the scan button shows the selection warning if needed but otherwise does nothing.
     */
    private ScanStarter onScanRemote;

    /** Callback to start a remote scan (cartella + listener per aggiornare la barra). */
    public interface ScanStarter {
        /**
         * Every listener callback is wrapped in invokeLater by startScan, so the starter may call
         * it from any thread.
         */
        Process start(FolderMapping folder, RcloneExecutor.ScanProgressListener listener);
    }

    /**
     * Forwarded to each new RemoteManagerDialog, and only when it is non-null.
     */
    private BiConsumer<RemoteConfig, Consumer<String>> connectionTester;

    /**
     * No widgets are built here; the frame is created lazily by show.
     */
    public ConfigWindow(SyncConfig config, Consumer<SyncConfig> onSave) {
        this.config = config;
        this.onSave = onSave;
    }

    public void setConnectionTester(BiConsumer<RemoteConfig, Consumer<String>> tester) {
        this.connectionTester = tester;
    }

    /**
     * If the frame is already visible it is only raised. Otherwise a new frame is built from the
     * current config, discarding any unsaved edits left in a hidden frame.
     */
    public void show() {
        if (frame != null && frame.isVisible()) {
            frame.toFront();
            return;
        }
        SwingUtilities.invokeLater(this::buildUI);
    }

    /**
     * Runs on the event thread via invokeLater. Because the frame uses HIDE_ON_CLOSE, closing only
     * hides it, and each later show rebuilds every widget.
     */
    private void buildUI() {
        // The frame hidden by an earlier close is released before a new one is built.
        if (frame != null) frame.dispose();
        frame = new JFrame("WelraLix Configuration");
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setSize(750, 620);
        frame.setLocationRelativeTo(null);

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // ── Global Settings Panel ────────────────────────────────────
        JPanel globalPanel = new JPanel(new GridBagLayout());
        globalPanel.setBorder(new TitledBorder("Global Settings"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0; gbc.gridy = 0;
        globalPanel.add(new JLabel("Debounce (ms):"), gbc);
        gbc.gridx = 1;
        // The stored debounce must lie in 100–30000. SpinnerNumberModel throws
        // IllegalArgumentException for an out-of-range initial value, which aborts the build.
        debounceSpinner = new JSpinner(new SpinnerNumberModel(
                (int) config.getDebounceMs(), 100, 30000, 100));
        globalPanel.add(debounceSpinner, gbc);

        gbc.gridx = 2;
        globalPanel.add(new JLabel("Pull Interval (s):"), gbc);
        gbc.gridx = 3;
        // Same rule for the pull interval: the stored value must lie in 5–3600.
        pullIntervalSpinner = new JSpinner(new SpinnerNumberModel(
                config.getPullIntervalSeconds(), 5, 3600, 5));
        globalPanel.add(pullIntervalSpinner, gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        globalPanel.add(new JLabel("Encrypt at Rest:"), gbc);
        gbc.gridx = 1;
        globalEncryptCheckbox = new JCheckBox("", config.isEncryptAtRest());
        globalPanel.add(globalEncryptCheckbox, gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        globalPanel.add(new JLabel("Exclude Patterns:"), gbc);
        // The text field spans columns 1–3 and stretches horizontally. No later add resets these
        // constraints.
        gbc.gridx = 1; gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Joined with ", " so that saveConfig can split it back. For example, ["*.tmp", "*.log"]
        // shows as "*.tmp, *.log" and saves back as the same two entries.
        excludePatternsField = new JTextField(
                String.join(", ", config.getExcludePatterns()), 40);
        globalPanel.add(excludePatternsField, gbc);

        mainPanel.add(globalPanel, BorderLayout.NORTH);

        // ── Folder Mappings Table ────────────────────────────────────
        String[] columns = {"Local Path", "Remote Name", "Remote Path", "Watch Mode", "Bidirectional", "Encrypt"};

        // Columns are addressed by position (0–5) in saveConfig and buildFolderFromRow. Returning
        // Boolean for columns 4 and 5 makes JTable render and edit them as checkboxes, and every
        // cell is editable.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public Class<?> getColumnClass(int col) {
                if (col == 4 || col == 5) return Boolean.class;
                return String.class;
            }

            @Override
            public boolean isCellEditable(int row, int col) {
                return true;
            }
        };

        // Populate table with current folders
        for (FolderMapping f : config.getFolders()) {
            // A null per-folder encrypt flag is shown as unchecked. Because saveConfig stores
            // unchecked as null, an explicit false also becomes null after a save.
            tableModel.addRow(new Object[]{
                    f.getLocalPath(),
                    f.getRemoteName(),
                    f.getRemotePath(),
                    f.getWatchMode(),
                    f.isBidirectional(),
                    f.getEncryptAtRest() != null ? f.getEncryptAtRest() : false
            });
        }

        folderTable = new JTable(tableModel);
        folderTable.setRowHeight(24);

        // Folder picker for local path column
        folderTable.getColumnModel().getColumn(0).setCellEditor(new FolderChooserCellEditor());

        // Dropdown for remote name from remotes list
        setupRemoteNameDropdown();

        // Dropdown for watch mode
        JComboBox<String> watchModeCombo = new JComboBox<>(new String[]{"auto", "native", "poll"});
        // The combo limits watch mode to the three listed strings, so an edited cell always holds
        // one of them.
        folderTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(watchModeCombo));

        JScrollPane tableScroll = new JScrollPane(folderTable);
        tableScroll.setBorder(new TitledBorder("Folder Mappings"));
        mainPanel.add(tableScroll, BorderLayout.CENTER);

        // ── Scan Panel ───────────────────────────────────────────────
        JPanel scanPanel = new JPanel(new BorderLayout(5, 3));
        scanPanel.setBorder(new TitledBorder("Scansione Remota"));

        // The range starts at 0–100, but onProgress replaces the maximum with the reported total.
        scanProgressBar = new JProgressBar(0, 100);
        scanProgressBar.setStringPainted(true);
        scanProgressBar.setString("Pronto");
        scanProgressBar.setValue(0);

        scanStatusLabel = new JLabel(" ");
        scanStatusLabel.setFont(scanStatusLabel.getFont().deriveFont(Font.PLAIN, 11f));

        scanButton = new JButton("Scansiona");
        scanButton.setToolTipText("Verifica la sincronizzazione con il remoto");
        scanButton.addActionListener(e -> startScan());

        cancelScanButton = new JButton("Annulla");
        cancelScanButton.setEnabled(false);
        cancelScanButton.addActionListener(e -> cancelScan());

        JPanel scanBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        scanBtns.add(scanButton);
        scanBtns.add(cancelScanButton);

        JPanel scanCenter = new JPanel(new BorderLayout(0, 2));
        scanCenter.add(scanProgressBar, BorderLayout.CENTER);
        scanCenter.add(scanStatusLabel, BorderLayout.SOUTH);

        scanPanel.add(scanBtns, BorderLayout.WEST);
        scanPanel.add(scanCenter, BorderLayout.CENTER);

        // ── Buttons Panel ────────────────────────────────────────────
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton addButton = new JButton("Add Folder");
        addButton.addActionListener(e -> addFolderRow());

        JButton removeButton = new JButton("Remove Selected");
        removeButton.addActionListener(e -> removeSelectedRow());

        JButton manageRemotesButton = new JButton("Manage Remotes");
        manageRemotesButton.setToolTipText("Add/edit SFTP, S3, WebDAV server connections");
        manageRemotesButton.addActionListener(e -> openRemoteManager());

        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(e -> saveConfig());

        JButton cancelButton = new JButton("Cancel");
        // Hides the frame without writing anything back; the next show rebuilds the widgets from
        // config.
        cancelButton.addActionListener(e -> frame.setVisible(false));

        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(manageRemotesButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        // Combina scan + bottoni sotto la tabella
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        southPanel.add(scanPanel);
        southPanel.add(buttonPanel);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        frame.setContentPane(mainPanel);
        frame.setVisible(true);
    }

    /**
     * Uses the first configured remote's name as the default, or an empty string when there are
     * none. Each value matches its column type, so the two booleans render as checkboxes.
     */
    private void addFolderRow() {
        String defaultRemote = "";
        if (config.getRemotes() != null && !config.getRemotes().isEmpty()) {
            defaultRemote = config.getRemotes().get(0).getName();
        }
        tableModel.addRow(new Object[]{"", defaultRemote, "", "auto", false, false});
    }

    /**
     * getSelectedRow returns the first selected row, or -1 when nothing is selected, in which case
     * nothing is removed.
     */
    private void removeSelectedRow() {
        int row = folderTable.getSelectedRow();
        if (row >= 0) {
            tableModel.removeRow(row);
        }
    }

    /**
     * Writes every widget value into the existing config object, then notifies onSave and hides
     * the frame. Any exception keeps the window open and shows an error dialog.
     */
    private void saveConfig() {
        try {
            // Stop any active editing
            if (folderTable.isEditing()) {
                // Commits the value still inside an active cell editor to the model, so the value
                // being typed is read by the loop below.
                folderTable.getCellEditor().stopCellEditing();
            }

            // Update global settings
            config.setDebounceMs(((Number) debounceSpinner.getValue()).intValue());
            config.setPullIntervalSeconds(((Number) pullIntervalSpinner.getValue()).intValue());
            config.setEncryptAtRest(globalEncryptCheckbox.isSelected());

            // Splits on commas, trims each part and drops empty ones. For example, " *.tmp,
            // ,*.log" gives ["*.tmp", "*.log"], and an empty field gives an empty list.
            String[] patterns = excludePatternsField.getText().split(",");
            List<String> patternList = new ArrayList<>();
            for (String p : patterns) {
                String trimmed = p.trim();
                if (!trimmed.isEmpty()) patternList.add(trimmed);
            }
            config.setExcludePatterns(patternList);

            // Build folder mappings from table
            List<FolderMapping> folders = new ArrayList<>();
            // Rows with a blank local path are skipped without warning. A null in column 1, 2 or 3
            // throws NullPointerException on trim and lands in the catch below. The global
            // settings are already written to config by that point.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                String localPath = (String) tableModel.getValueAt(i, 0);
                if (localPath == null || localPath.trim().isEmpty()) continue;

                FolderMapping fm = new FolderMapping();
                fm.setLocalPath(localPath.trim());
                fm.setRemoteName(((String) tableModel.getValueAt(i, 1)).trim());
                fm.setRemotePath(((String) tableModel.getValueAt(i, 2)).trim());
                fm.setWatchMode(((String) tableModel.getValueAt(i, 3)).trim());
                // Boolean.TRUE.equals treats a null cell as false.
                fm.setBidirectional(Boolean.TRUE.equals(tableModel.getValueAt(i, 4)));
                // Unchecked is stored as null rather than false, while checked is stored as true.
                fm.setEncryptAtRest(Boolean.TRUE.equals(tableModel.getValueAt(i, 5)) ? true : null);
                folders.add(fm);
            }
            config.setFolders(folders);

            if (onSave != null) {
                onSave.accept(config);
            }

            JOptionPane.showMessageDialog(frame,
                    "Configuration saved. Restart sync to apply changes.",
                    "Saved",
                    JOptionPane.INFORMATION_MESSAGE);

            frame.setVisible(false);
        } catch (Exception e) {
            log.error("Failed to save config: {}", e.getMessage(), e);
            JOptionPane.showMessageDialog(frame,
                    "Error saving config: " + e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Open the remote server management dialog.
     */
    private void openRemoteManager() {
        // A new dialog is created on every click. When the dialog runs the callback, the shared
        // config is passed to onSave and the column 1 dropdown is rebuilt so new or renamed
        // remotes become selectable.
        remoteManagerDialog = new RemoteManagerDialog(config, () -> {
            if (onSave != null) onSave.accept(config);
            setupRemoteNameDropdown();
        });
        if (connectionTester != null) {
            remoteManagerDialog.setConnectionTester(connectionTester);
        }
        remoteManagerDialog.show(frame);
    }

    /**
     * Setup a dropdown for remote name based on configured remotes.
     */
    private void setupRemoteNameDropdown() {
        // A null remotes list gives an empty dropdown. Each call installs a fresh editor on column
        // 1, and cells whose names are no longer listed keep their value until they are edited.
        List<String> remoteNames = new ArrayList<>();
        if (config.getRemotes() != null) {
            for (RemoteConfig rc : config.getRemotes()) {
                remoteNames.add(rc.getName());
            }
        }

        JComboBox<String> remoteCombo = new JComboBox<>(
                remoteNames.toArray(new String[0]));
        // The combo is not editable, so only configured remote names can be chosen.
        remoteCombo.setEditable(false);
        folderTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(remoteCombo));
    }

    public void setOnScanRemote(ScanStarter starter) {
        this.onScanRemote = starter;
    }

    // ── Scan ──────────────────────────────────────────────────────────

    private void startScan() {
        // Needs a selected row, a registered ScanStarter and a non-blank local path; otherwise it
        // returns early.
        int row = folderTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(frame,
                    "Seleziona una cartella dalla tabella per avviare la scansione.",
                    "Scansione", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (onScanRemote == null) return;

        FolderMapping folder = buildFolderFromRow(row);
        if (folder == null) return;

        // The controls switch to the running state before the starter is called. The bar stays
        // indeterminate until the first progress report that carries a positive total.
        scanButton.setEnabled(false);
        cancelScanButton.setEnabled(true);
        scanProgressBar.setValue(0);
        scanProgressBar.setIndeterminate(true);
        scanProgressBar.setString("Scansione in corso...");
        scanStatusLabel.setText("Connessione al remoto...");

        // The returned Process is kept so that cancelScan can kill it.
        currentScanProcess = onScanRemote.start(folder,
                new RcloneExecutor.ScanProgressListener() {
                    @Override
                    public void onProgress(int checked, int total, String statusLine) {
                        SwingUtilities.invokeLater(() -> {
                            // Skips the count update when total is not positive, which avoids
                            // division by zero. The product is computed in long so large counts
                            // cannot overflow: for 37 of 150, 3700 / 150 = 24 gives "37 / 150
                            // (24%)". The status line is shown in either case.
                            if (checked >= 0 && total > 0) {
                                scanProgressBar.setIndeterminate(false);
                                scanProgressBar.setMaximum(total);
                                scanProgressBar.setValue(checked);
                                int pct = (int) ((long) checked * 100 / total);
                                scanProgressBar.setString(checked + " / " + total + " (" + pct + "%)");
                            }
                            scanStatusLabel.setText(statusLine);
                        });
                    }

                    @Override
                    public void onComplete(boolean success, int differences, String summary) {
                        // Fills the bar to its current maximum and shows the summary. The label
                        // shows either the all-synced text or the difference count, and the
                        // controls return to the idle state.
                        SwingUtilities.invokeLater(() -> {
                            scanProgressBar.setIndeterminate(false);
                            scanProgressBar.setValue(scanProgressBar.getMaximum());
                            scanProgressBar.setString(summary);
                            scanStatusLabel.setText(success ? "Tutti i file sono sincronizzati"
                                    : differences + " differenze trovate");
                            scanButton.setEnabled(true);
                            cancelScanButton.setEnabled(false);
                            currentScanProcess = null;
                        });
                    }
                });
    }

    /**
     * Kills the process only if it is still alive, but resets the controls in every case.
     */
    private void cancelScan() {
        if (currentScanProcess != null && currentScanProcess.isAlive()) {
            currentScanProcess.destroyForcibly();
            currentScanProcess = null;
        }
        scanProgressBar.setIndeterminate(false);
        scanProgressBar.setValue(0);
        scanProgressBar.setString("Annullata");
        scanStatusLabel.setText(" ");
        scanButton.setEnabled(true);
        cancelScanButton.setEnabled(false);
    }

    /**
     * Uses the same column mapping and trimming as the loop in saveConfig, but returns null for a
     * blank local path.
     */
    private FolderMapping buildFolderFromRow(int row) {
        String localPath = (String) tableModel.getValueAt(row, 0);
        if (localPath == null || localPath.trim().isEmpty()) return null;
        FolderMapping fm = new FolderMapping();
        fm.setLocalPath(localPath.trim());
        fm.setRemoteName(((String) tableModel.getValueAt(row, 1)).trim());
        fm.setRemotePath(((String) tableModel.getValueAt(row, 2)).trim());
        fm.setWatchMode(((String) tableModel.getValueAt(row, 3)).trim());
        fm.setBidirectional(Boolean.TRUE.equals(tableModel.getValueAt(row, 4)));
        fm.setEncryptAtRest(Boolean.TRUE.equals(tableModel.getValueAt(row, 5)) ? true : null);
        return fm;
    }

    /**
     * Only replaces the reference. An open frame keeps showing the old values, and its next save
     * writes them into the new object.
     */
    public void updateConfig(SyncConfig newConfig) {
        this.config = newConfig;
    }

    /**
     * Visual cell editor per sfogliare le cartelle per il path locale.
     */
    private class FolderChooserCellEditor extends AbstractCellEditor implements TableCellEditor {

        private final JPanel panel = new JPanel(new BorderLayout());
        private final JTextField textField = new JTextField();
        private final JButton browseButton = new JButton("...");

        FolderChooserCellEditor() {
            // BorderLayout gives the EAST component its preferred width of 30 and stretches its
            // height to the row, so the zero height does not matter.
            browseButton.setPreferredSize(new Dimension(30, 0));
            browseButton.setMargin(new Insets(0, 0, 0, 0));
            panel.add(textField, BorderLayout.CENTER);
            panel.add(browseButton, BorderLayout.EAST);

            // The chooser opens at the current text. Editing stops whether the dialog is approved
            // or cancelled, so cancelling commits whatever text is already in the field.
            browseButton.addActionListener(e -> {
                JFileChooser chooser = new JFileChooser(textField.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setDialogTitle("Select local folder to sync");
                int result = chooser.showOpenDialog(frame);
                if (result == JFileChooser.APPROVE_OPTION) {
                    textField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
                fireEditingStopped();
            });

            // Pressing Enter in the field commits the edit.
            textField.addActionListener(e -> fireEditingStopped());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A null cell value starts editing with an empty field.
            textField.setText(value != null ? value.toString() : "");
            return panel;
        }

        @Override
        public Object getCellEditorValue() {
            return textField.getText();
        }
    }
}
