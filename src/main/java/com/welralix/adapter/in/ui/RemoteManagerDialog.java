/*
 * Lets a user list, add, edit, remove and test the remote definitions held in a shared SyncConfig,
 * through a modal Swing dialog. show schedules buildUI on the event thread. buildUI lays out a
 * read-only table that refreshTable fills from config.getRemotes() in list order, so a selected
 * row index is also the list index that edit, remove and test use. Each of the three type editors
 * reads its form into a new RemoteConfig, checks it with validate and, for new entries, for a name
 * clash. It then writes the result into the list, redraws the table and calls saveConfig, which
 * runs the onSave callback. Connection tests run the injected tester on a SwingWorker thread and
 * report back on the event thread.
 */
package com.welralix.adapter.in.ui;

import com.welralix.domain.model.RemoteConfig;
import com.welralix.domain.model.SyncConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for managing named remotes (SFTP, S3, WebDAV).
 * Provides table view, add/edit/delete, connection test.
 */
public class RemoteManagerDialog {

    private static final Logger log = LoggerFactory.getLogger(RemoteManagerDialog.class);

    /**
     * Null until the first buildUI and kept after the dialog is closed; show reads it to bring an
     * open dialog forward instead of building a second one.
     */
    private JDialog dialog;
    private JTable remoteTable;
    private DefaultTableModel tableModel;
    /**
     * Kept as a field so the background test can disable the button and later restore its text
     * from done().
     */
    private JButton testBtn;

    /**
     * The remotes list inside this config is changed in place by the editors and by remove; the
     * caller sees those changes without any copy being handed back.
     */
    private final SyncConfig config;
    /**
     * Runs after every add, edit or remove to persist the config; it may be null, in which case
     * saveConfig only logs.
     */
    private final Runnable onSave;
    /**
     * Takes the remote to test and a callback; the callback's argument is read as an error
     * message, and null means success. While unset, Test Connection only shows a warning.
     */
    private BiConsumer<RemoteConfig, Consumer<String>> connectionTester;

    public RemoteManagerDialog(SyncConfig config, Runnable onSave) {
        this.config = config;
        this.onSave = onSave;
    }

    public void setConnectionTester(BiConsumer<RemoteConfig, Consumer<String>> tester) {
        this.connectionTester = tester;
    }

    /**
     * Returns at once: if the dialog is already showing it is raised, otherwise building and
     * showing happen later on the event dispatch thread.
     */
    public void show(Component parent) {
        if (dialog != null && dialog.isVisible()) {
            dialog.toFront();
            return;
        }
        // invokeLater keeps every Swing construction on the event thread even when show is called
        // from elsewhere; the modal setVisible inside buildUI then blocks that queued task until
        // the dialog closes.
        SwingUtilities.invokeLater(() -> buildUI(parent));
    }

    private void buildUI(Component parent) {
        // A Frame ancestor becomes the owner; any other window kind, or a null parent, gives an
        // unowned dialog that is still application-modal.
        Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        dialog = new JDialog(owner instanceof Frame ? (Frame) owner : null,
                "Manage Remotes", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setSize(720, 440);
        dialog.setLocationRelativeTo(parent);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        String[] columns = {"Name", "Type", "Host / Endpoint", "User", "Auth"};
        // Cells are read-only so the table cannot drift from the config; all changes go through
        // the editor dialogs.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        // Fills the model before the JTable exists; refreshTable touches only tableModel, so this
        // order works.
        refreshTable();

        remoteTable = new JTable(tableModel);
        remoteTable.setRowHeight(26);
        // Single selection, with no row sorter set, keeps getSelectedRow equal to the remote's
        // index in config.getRemotes().
        remoteTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(remoteTable);
        scroll.setBorder(new TitledBorder("Configured Remotes"));
        scroll.setPreferredSize(new Dimension(680, 260));
        mainPanel.add(scroll, BorderLayout.CENTER);

        // Buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        JButton addSftp = new JButton("Add SFTP");
        JButton addS3 = new JButton("Add S3");
        JButton addWebdav = new JButton("Add WebDAV");
        JButton editBtn = new JButton("Edit");
        JButton removeBtn = new JButton("Remove");
        testBtn = new JButton("Test Connection");
        JButton closeBtn = new JButton("Close");

        // A null argument opens the editor in add mode; editSelected passes the selected remote
        // for edit mode.
        addSftp.addActionListener(e -> openSftpEditor(null));
        addS3.addActionListener(e -> openS3Editor(null));
        addWebdav.addActionListener(e -> openWebdavEditor(null));
        editBtn.addActionListener(e -> editSelected());
        removeBtn.addActionListener(e -> removeSelected());
        testBtn.addActionListener(e -> testSelected());
        closeBtn.addActionListener(e -> dialog.dispose());

        btnPanel.add(addSftp);
        btnPanel.add(addS3);
        btnPanel.add(addWebdav);
        btnPanel.add(Box.createHorizontalStrut(12));
        btnPanel.add(editBtn);
        btnPanel.add(removeBtn);
        btnPanel.add(testBtn);
        btnPanel.add(Box.createHorizontalStrut(20));
        btnPanel.add(closeBtn);
        mainPanel.add(btnPanel, BorderLayout.SOUTH);

        dialog.setContentPane(mainPanel);
        dialog.setVisible(true);
    }

    /**
     * Clears all rows and rebuilds one per remote in list order, so row i always shows remote i.
     * Columns depend on the type string; an unknown type shows only the name, the upper-cased
     * type, and the type again in the host column.
     */
    private void refreshTable() {
        tableModel.setRowCount(0);
        for (RemoteConfig r : config.getRemotes()) {
            String hostOrEndpoint = "";
            String user = "";
            String auth = "";
            switch (r.getType()) {
                case "sftp":
                    // Shows host and port joined by a colon; a null host leaves only the colon and
                    // port, for example ":22".
                    hostOrEndpoint = (r.getHost() != null ? r.getHost() : "") + ":" + r.getPort();
                    user = r.getUser() != null ? r.getUser() : "";
                    // The label reflects only whether a key path is set; a remote with both a key
                    // and a password is listed as "SSH Key".
                    auth = (r.getKeyFilePath() != null && !r.getKeyFilePath().isEmpty()) ? "SSH Key" : "Password";
                    break;
                case "s3":
                    // Prefers the endpoint, falls back to the provider name, then to an empty
                    // cell.
                    hostOrEndpoint = r.getS3Endpoint() != null ? r.getS3Endpoint() : (r.getS3Provider() != null ? r.getS3Provider() : "");
                    // The access key ID is shortened by mask so only its first characters show in
                    // the table.
                    user = r.getS3AccessKeyId() != null ? mask(r.getS3AccessKeyId()) : "";
                    auth = "Access Key";
                    break;
                case "webdav":
                    hostOrEndpoint = r.getWebdavUrl() != null ? r.getWebdavUrl() : "";
                    user = r.getUser() != null ? r.getUser() : "";
                    auth = "Password";
                    break;
                default:
                    hostOrEndpoint = r.getType();
            }
            tableModel.addRow(new Object[]{r.getName(), r.getType().toUpperCase(), hostOrEndpoint, user, auth});
        }
    }

    /**
     * Keeps the first four characters and appends four stars: "ABCD1234" becomes "ABCD****". Null
     * or anything of four characters or fewer becomes "****", so short values are not shown at
     * all.
     */
    private String mask(String s) {
        if (s == null || s.length() <= 4) return "****";
        return s.substring(0, 4) + "****";
    }

    /* ── SFTP Editor ── */

    private void openSftpEditor(RemoteConfig existing) {
        // isNew picks the title, leaves the name editable and turns on the duplicate-name check;
        // in edit mode the name is fixed so the remote keeps its identity.
        boolean isNew = (existing == null);
        JDialog ed = new JDialog(dialog, isNew ? "Add SFTP Remote" : "Edit SFTP Remote", true);
        ed.setSize(480, 340);
        ed.setLocationRelativeTo(dialog);
        ed.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ed.setResizable(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        GridBagConstraints g = gbc();

        JTextField nameField = field(existing != null ? existing.getName() : "");
        JTextField hostField = field(existing != null ? existing.getHost() : "");
        // Port starts at the stored value or 22 and is limited by the spinner model to 1..65535 in
        // steps of 1, so the Integer cast on OK always sees a value in that range.
        JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(
                existing != null ? existing.getPort() : 22, 1, 65535, 1));
        JTextField userField = field(existing != null ? existing.getUser() : "");
        JPasswordField passField = new JPasswordField(20);
        if (existing != null && existing.getPass() != null) passField.setText(existing.getPass());
        JTextField keyField = field(existing != null && existing.getKeyFilePath() != null
                ? existing.getKeyFilePath() : "");
        JButton browseKey = new JButton("...");

        // A fixed name in edit mode is why the duplicate check below is only needed for new
        // remotes.
        if (!isNew) nameField.setEditable(false);
        browseKey.setMargin(new Insets(2, 6, 2, 6));
        browseKey.addActionListener(e -> {
            // The chooser opens in the .ssh folder under the user's home; on approval the absolute
            // path replaces the key field's text, while cancelling leaves it unchanged.
            JFileChooser fc = new JFileChooser(System.getProperty("user.home") + "/.ssh");
            fc.setDialogTitle("Select SSH Private Key");
            if (fc.showOpenDialog(ed) == JFileChooser.APPROVE_OPTION) {
                keyField.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });

        int row = 0;
        addRow(form, g, row++, "Remote Name:", nameField);
        addRow(form, g, row++, "Host (IP or DNS):", hostField);
        addRow(form, g, row++, "Port:", portSpinner);
        addRow(form, g, row++, "Username:", userField);
        addRow(form, g, row++, "Password:", passField);

        // The key row is placed by hand rather than with addRow because its value cell is a panel
        // holding the text field and the browse button.
        g.gridx = 0; g.gridy = row; g.gridwidth = 1; g.weightx = 0;
        form.add(new JLabel("SSH Key (optional):"), g);
        JPanel keyPanel = new JPanel(new BorderLayout(4, 0));
        keyPanel.add(keyField, BorderLayout.CENTER);
        keyPanel.add(browseKey, BorderLayout.EAST);
        g.gridx = 1; g.weightx = 1;
        form.add(keyPanel, g);
        row++;

        JLabel hint = new JLabel("<html><small><i>Provide password, SSH key, or both.</i></small></html>");
        hint.setForeground(Color.GRAY);
        // gridwidth 2 lets the hint span both the label and the value column below the last row.
        g.gridx = 0; g.gridy = row; g.gridwidth = 2;
        form.add(hint, g);

        // Buttons
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton okBtn = new JButton("OK");
        JButton cancelBtn = new JButton("Cancel");
        btns.add(okBtn);
        btns.add(cancelBtn);

        cancelBtn.addActionListener(e -> ed.dispose());
        okBtn.addActionListener(e -> {
            // The form is read into a fresh object, so a rejected edit leaves the existing remote
            // untouched. The type is set on every OK so that the saved object always matches the
            // editor that produced it.
            RemoteConfig rc = new RemoteConfig();
            rc.setType("sftp");
            rc.setName(sanitizeName(nameField.getText().trim()));
            rc.setHost(hostField.getText().trim());
            rc.setPort((Integer) portSpinner.getValue());
            rc.setUser(userField.getText().trim());
            // getPassword returns a char array; it is wiped right after the String is built so the
            // array copy does not keep the secret. An empty field stores null rather than an empty
            // string.
            char[] passChars = passField.getPassword();
            rc.setPass(passChars.length > 0 ? new String(passChars) : null);
            java.util.Arrays.fill(passChars, '\0');
            // A blank or whitespace-only key path is stored as null, which refreshTable then lists
            // as "Password".
            rc.setKeyFilePath(keyField.getText().trim().isEmpty() ? null : keyField.getText().trim());

            String error = rc.validate();
            if (error != null) {
                JOptionPane.showMessageDialog(ed, error, "Validation Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // findRemote is asked for the name after sanitizeName, so "my remote" and "my-remote"
            // clash.
            if (isNew && config.findRemote(rc.getName()) != null) {
                JOptionPane.showMessageDialog(ed, "A remote named '" + rc.getName() + "' already exists.",
                        "Duplicate", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // New remotes are appended, and an edited one replaces the existing object at its
            // place. The table is refreshed before saving so that it shows the change even if
            // saving fails.
            if (isNew) config.getRemotes().add(rc);
            else config.getRemotes().set(config.getRemotes().indexOf(existing), rc);
            refreshTable();
            saveConfig();
            ed.dispose();
        });

        ed.setLayout(new BorderLayout());
        ed.add(form, BorderLayout.CENTER);
        ed.add(btns, BorderLayout.SOUTH);
        // Enter in any field triggers OK.
        ed.getRootPane().setDefaultButton(okBtn);
        // Once the window opens, focus moves to the host field, skipping the name field, which is
        // read-only when editing.
        ed.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowOpened(java.awt.event.WindowEvent e) { hostField.requestFocusInWindow(); }
        });
        ed.setVisible(true);
    }

    /* ── S3 Editor ── */

    private void openS3Editor(RemoteConfig existing) {
        boolean isNew = (existing == null);
        JDialog ed = new JDialog(dialog, isNew ? "Add S3 Remote" : "Edit S3 Remote", true);
        ed.setSize(480, 320);
        ed.setLocationRelativeTo(dialog);
        ed.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ed.setResizable(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        GridBagConstraints g = gbc();

        JTextField nameField = field(existing != null ? existing.getName() : "");
        // The first entry, "AWS", stays selected for new remotes. JComboBox ignores
        // setSelectedItem for a value not in the list, so a stored provider outside this list also
        // shows "AWS" and is replaced by it on OK.
        JComboBox<String> providerBox = new JComboBox<>(new String[]{
                "AWS", "Minio", "Wasabi", "Backblaze", "DigitalOcean", "Other"
        });
        JTextField endpointField = field(existing != null ? existing.getS3Endpoint() : "");
        JTextField accessKeyField = field(existing != null ? existing.getS3AccessKeyId() : "");
        JPasswordField secretKeyField = new JPasswordField(20);
        if (existing != null && existing.getS3SecretAccessKey() != null)
            secretKeyField.setText(existing.getS3SecretAccessKey());
        JTextField regionField = field(existing != null ? existing.getS3Region() : "");

        if (!isNew) nameField.setEditable(false);
        if (existing != null && existing.getS3Provider() != null)
            providerBox.setSelectedItem(existing.getS3Provider());

        int row = 0;
        addRow(form, g, row++, "Remote Name:", nameField);
        addRow(form, g, row++, "Provider:", providerBox);
        addRow(form, g, row++, "Endpoint:", endpointField);
        addRow(form, g, row++, "Access Key ID:", accessKeyField);
        addRow(form, g, row++, "Secret Access Key:", secretKeyField);
        addRow(form, g, row++, "Region:", regionField);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton okBtn = new JButton("OK");
        JButton cancelBtn = new JButton("Cancel");
        btns.add(okBtn); btns.add(cancelBtn);

        cancelBtn.addActionListener(e -> ed.dispose());
        okBtn.addActionListener(e -> {
            RemoteConfig rc = new RemoteConfig();
            rc.setType("s3");
            rc.setName(sanitizeName(nameField.getText().trim()));
            // Unlike the text fields, the provider and region are stored as typed even when blank;
            // only the secret is turned into null when empty.
            rc.setS3Provider((String) providerBox.getSelectedItem());
            rc.setS3Endpoint(endpointField.getText().trim());
            rc.setS3AccessKeyId(accessKeyField.getText().trim());
            char[] secretChars = secretKeyField.getPassword();
            rc.setS3SecretAccessKey(secretChars.length > 0 ? new String(secretChars) : null);
            java.util.Arrays.fill(secretChars, '\0');
            rc.setS3Region(regionField.getText().trim());
            // The bucket has no field in this editor, so an edit keeps the stored one.
            if (existing != null) rc.setS3Bucket(existing.getS3Bucket());

            String error = rc.validate();
            if (error != null) {
                JOptionPane.showMessageDialog(ed, error, "Validation Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // A new name that already exists is refused before anything changes, so the list keeps
            // unique names for added remotes.
            if (isNew && config.findRemote(rc.getName()) != null) {
                JOptionPane.showMessageDialog(ed, "Duplicate name.", "Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (isNew) config.getRemotes().add(rc);
            else config.getRemotes().set(config.getRemotes().indexOf(existing), rc);
            refreshTable();
            saveConfig();
            ed.dispose();
        });

        ed.setLayout(new BorderLayout());
        ed.add(form, BorderLayout.CENTER);
        ed.add(btns, BorderLayout.SOUTH);
        ed.getRootPane().setDefaultButton(okBtn);
        ed.setVisible(true);
    }

    /* ── WebDAV Editor ── */

    private void openWebdavEditor(RemoteConfig existing) {
        boolean isNew = (existing == null);
        JDialog ed = new JDialog(dialog, isNew ? "Add WebDAV Remote" : "Edit WebDAV Remote", true);
        ed.setSize(480, 280);
        ed.setLocationRelativeTo(dialog);
        ed.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ed.setResizable(false);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        GridBagConstraints g = gbc();

        JTextField nameField = field(existing != null ? existing.getName() : "");
        JTextField urlField = field(existing != null ? existing.getWebdavUrl() : "");
        // Vendor values are lower-case keys stored as chosen; "nextcloud" is selected when nothing
        // else applies.
        JComboBox<String> vendorBox = new JComboBox<>(new String[]{
                "nextcloud", "owncloud", "sharepoint", "other"
        });
        JTextField userField = field(existing != null ? existing.getUser() : "");
        JPasswordField passField = new JPasswordField(20);
        if (existing != null && existing.getPass() != null) passField.setText(existing.getPass());

        if (!isNew) nameField.setEditable(false);
        // As with the S3 provider, a stored vendor missing from this list leaves the first entry
        // selected.
        if (existing != null && existing.getWebdavVendor() != null)
            vendorBox.setSelectedItem(existing.getWebdavVendor());

        int row = 0;
        addRow(form, g, row++, "Remote Name:", nameField);
        addRow(form, g, row++, "WebDAV URL:", urlField);
        addRow(form, g, row++, "Vendor:", vendorBox);
        addRow(form, g, row++, "Username:", userField);
        addRow(form, g, row++, "Password:", passField);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton okBtn = new JButton("OK");
        JButton cancelBtn = new JButton("Cancel");
        btns.add(okBtn); btns.add(cancelBtn);

        cancelBtn.addActionListener(e -> ed.dispose());
        okBtn.addActionListener(e -> {
            RemoteConfig rc = new RemoteConfig();
            rc.setType("webdav");
            rc.setName(sanitizeName(nameField.getText().trim()));
            rc.setWebdavUrl(urlField.getText().trim());
            rc.setWebdavVendor((String) vendorBox.getSelectedItem());
            rc.setUser(userField.getText().trim());
            char[] passChars = passField.getPassword();
            rc.setPass(passChars.length > 0 ? new String(passChars) : null);
            java.util.Arrays.fill(passChars, '\0');

            String error = rc.validate();
            if (error != null) {
                JOptionPane.showMessageDialog(ed, error, "Validation Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (isNew && config.findRemote(rc.getName()) != null) {
                JOptionPane.showMessageDialog(ed, "Duplicate name.", "Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (isNew) config.getRemotes().add(rc);
            else config.getRemotes().set(config.getRemotes().indexOf(existing), rc);
            refreshTable();
            saveConfig();
            ed.dispose();
        });

        ed.setLayout(new BorderLayout());
        ed.add(form, BorderLayout.CENTER);
        ed.add(btns, BorderLayout.SOUTH);
        ed.getRootPane().setDefaultButton(okBtn);
        ed.setVisible(true);
    }

    /* ── Actions ── */

    private void editSelected() {
        // The selected row index is used directly as the list index, which holds because
        // refreshTable writes rows in list order and the table is never sorted.
        int row = remoteTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(dialog, "Select a remote to edit.");
            return;
        }
        RemoteConfig rc = config.getRemotes().get(row);
        // The editor is chosen by the stored type string; a type none of the three editors handles
        // gets a message and no editor.
        switch (rc.getType()) {
            case "sftp": openSftpEditor(rc); break;
            case "s3": openS3Editor(rc); break;
            case "webdav": openWebdavEditor(rc); break;
            default: JOptionPane.showMessageDialog(dialog, "Unknown type: " + rc.getType());
        }
    }

    /**
     * Asks for confirmation, then removes by row index and persists; choosing No or closing the
     * prompt leaves the config unchanged.
     */
    private void removeSelected() {
        int row = remoteTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(dialog, "Select a remote to remove.");
            return;
        }
        RemoteConfig rc = config.getRemotes().get(row);
        int confirm = JOptionPane.showConfirmDialog(dialog,
                "Remove remote '" + rc.getName() + "'?\nFolders using this remote will stop syncing.",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm == JOptionPane.YES_OPTION) {
            // The table is refreshed straight after removal so later row indexes line up with the
            // shorter list again.
            config.getRemotes().remove(row);
            refreshTable();
            saveConfig();
        }
    }

    /**
     * The remote is read on the event thread when the button is pressed; only the tester call runs
     * in the background.
     */
    private void testSelected() {
        int row = remoteTable.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(dialog, "Select a remote to test.");
            return;
        }
        if (connectionTester == null) {
            JOptionPane.showMessageDialog(dialog, "Connection testing not available.", "Test", JOptionPane.WARNING_MESSAGE);
            return;
        }
        RemoteConfig rc = config.getRemotes().get(row);
        // The button stays disabled until done() runs, which stops overlapping tests from the same
        // dialog.
        testBtn.setEnabled(false);
        testBtn.setText("Testing...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // A one-element array lets the lambda store the callback's value. doInBackground
                // returns whatever the tester has passed by the time accept returns; if nothing
                // was passed, the result is null and is shown as success.
                String[] result = {null};
                connectionTester.accept(rc, r -> result[0] = r);
                return result[0];
            }
            @Override
            protected void done() {
                try {
                    // get() rethrows anything the tester threw, wrapped in an ExecutionException,
                    // so that case lands in the catch block below.
                    String error = get();
                    if (error == null) {
                        JOptionPane.showMessageDialog(dialog,
                                "Connection to '" + rc.getName() + "' successful!",
                                "Test", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(dialog,
                                "Failed:\n" + error, "Test", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    // Reports a failed background call instead of the tester's message; the button
                    // is re-enabled in both cases by the lines that follow.
                    JOptionPane.showMessageDialog(dialog,
                            "Error: " + ex.getMessage(), "Test", JOptionPane.ERROR_MESSAGE);
                }
                testBtn.setEnabled(true);
                testBtn.setText("Test Connection");
            }
        }.execute();
    }

    /* ── Form helpers ── */

    private static GridBagConstraints gbc() {
        // One constraints object is reused for the whole form; GridBagLayout copies the
        // constraints on each add, so changing gridx, gridy, gridwidth or weightx afterwards does
        // not move earlier components.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(5, 6, 5, 6);
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        return g;
    }

    private static JTextField field(String text) {
        // Null text becomes an empty field, which lets callers pass possibly null getters straight
        // in; the fixed sizes keep every text field the same width.
        JTextField tf = new JTextField(text != null ? text : "", 22);
        tf.setMinimumSize(new Dimension(200, 26));
        tf.setPreferredSize(new Dimension(260, 26));
        return tf;
    }

    private static String sanitizeName(String input) {
        // Spaces become hyphens first, then every character other than ASCII letters, digits,
        // underscore and hyphen is removed: "my remote!" gives "my-remote". Input made only of
        // removed characters becomes an empty string, which is left to validate.
        return input.replace(' ', '-').replaceAll("[^a-zA-Z0-9_-]", "");
    }

    private static void addRow(JPanel panel, GridBagConstraints g, int row, String label, JComponent comp) {
        // Column 0 gets the label with no extra width, and column 1 gets the component with weight
        // 1 so it takes all spare horizontal space.
        g.gridx = 0; g.gridy = row; g.gridwidth = 1; g.weightx = 0;
        panel.add(new JLabel(label), g);
        g.gridx = 1; g.weightx = 1;
        panel.add(comp, g);
    }

    private void saveConfig() {
        try {
            // A null callback skips persisting, but the success line is still logged.
            if (onSave != null) onSave.run();
            log.info("Remote configuration saved ({} remotes)", config.getRemotes().size());
        } catch (Exception e) {
            // Any exception from the callback is caught here, logged and shown; the in-memory list
            // and the table keep the change either way.
            log.error("Failed to save remote config: {}", e.getMessage());
            JOptionPane.showMessageDialog(dialog, "Save error: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the names of all configured remotes.
     */
    public static String[] getRemoteNames(SyncConfig config) {
        // Names come back in list order; an empty remotes list gives an empty array.
        List<String> names = new ArrayList<>();
        for (RemoteConfig r : config.getRemotes()) {
            names.add(r.getName());
        }
        return names.toArray(new String[0]);
    }
}
