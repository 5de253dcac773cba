/*
 * Lets the user edit a shared SyncConfig in a modal window and writes the changes into it only
 * when OK is pressed. show builds the form from the config's current values and blocks until the
 * dialog is disposed. save copies each widget back into the same config object, hands it to the
 * optional callback, then closes. Cancel closes the window without touching the config.
 */
package com.welralix.adapter.in.ui;

import com.welralix.domain.model.SyncConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Dialog modale per le impostazioni globali dell'applicazione.
 * Tutte le modifiche vengono raccolte internamente e applicate
 * solo quando l'utente clicca OK.
 */
public class SettingsDialog {

    /**
     * Edited in place by save; the callback receives this same instance, not a copy.
     */
    private final SyncConfig config;
    /**
     * May be null, in which case save only updates the config.
     */
    private final Consumer<SyncConfig> onSave;
    private JDialog dialog;

    // Widget
    private JSpinner debounceSpinner;
    private JSpinner pullIntervalSpinner;
    private JCheckBox encryptCheckbox;
    private JTextField excludeField;
    private JTextField extraFlagsField;

    public SettingsDialog(SyncConfig config, Consumer<SyncConfig> onSave) {
        this.config = config;
        this.onSave = onSave;
    }

    public void show(Component parent) {
        // Uses the parent itself when it is already a window, otherwise its enclosing window, so
        // the dialog centres and blocks correctly for child components too.
        Window owner = parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
        // Application-modal, so setVisible(true) at the end of show does not return until the
        // dialog is disposed by OK or Annulla.
        dialog = new JDialog(owner, "Impostazioni", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setSize(480, 320);
        dialog.setLocationRelativeTo(parent);
        dialog.setResizable(false);

        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Form
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new TitledBorder("Impostazioni Globali"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Debounce
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        form.add(new JLabel("Debounce (ms):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // SpinnerNumberModel rejects a starting value outside 100–30000, so the stored debounce
        // must already lie in that range; steps are 100 ms.
        debounceSpinner = new JSpinner(new SpinnerNumberModel((int) config.getDebounceMs(), 100, 30000, 100));
        form.add(debounceSpinner, gbc);

        // Pull interval
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        form.add(new JLabel("Intervallo Pull (s):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // Same rule as above: the stored interval must lie within 5–3600 seconds, and the arrows
        // move in steps of 5.
        pullIntervalSpinner = new JSpinner(new SpinnerNumberModel(config.getPullIntervalSeconds(), 5, 3600, 5));
        form.add(pullIntervalSpinner, gbc);

        // Encryption
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0;
        form.add(new JLabel("Crittografia a riposo:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        encryptCheckbox = new JCheckBox("", config.isEncryptAtRest());
        form.add(encryptCheckbox, gbc);

        // Exclude patterns
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0;
        form.add(new JLabel("Pattern esclusi:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // Joined with ", " so that splitting on commas in save gives the same list back.
        excludeField = new JTextField(String.join(", ", config.getExcludePatterns()), 30);
        form.add(excludeField, gbc);

        // Extra rclone flags
        gbc.gridx = 0; gbc.gridy = 4; gbc.weightx = 0;
        form.add(new JLabel("Flag rclone extra:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // A null flags value is shown as an empty field; after save it becomes an empty string
        // rather than null.
        extraFlagsField = new JTextField(config.getExtraRcloneFlags() != null ? config.getExtraRcloneFlags() : "", 30);
        form.add(extraFlagsField, gbc);

        main.add(form, BorderLayout.CENTER);

        // Bottoni
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> save());
        JButton cancelButton = new JButton("Annulla");
        // Disposing here skips save, so none of the edits reach the config.
        cancelButton.addActionListener(e -> dialog.dispose());
        buttons.add(okButton);
        buttons.add(cancelButton);

        main.add(buttons, BorderLayout.SOUTH);

        dialog.setContentPane(main);
        // Pressing Enter anywhere in the dialog triggers OK and therefore save.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.setVisible(true);
    }

    private void save() {
        // The spinner models were built with int arguments, so getValue returns an Integer and the
        // cast unboxes it.
        config.setDebounceMs((int) debounceSpinner.getValue());
        config.setPullIntervalSeconds((int) pullIntervalSpinner.getValue());
        config.setEncryptAtRest(encryptCheckbox.isSelected());
        config.setExtraRcloneFlags(extraFlagsField.getText().trim());

        // Empty pieces are dropped: " *.tmp, ,build/ " yields [*.tmp, build/], and an empty field
        // yields an empty list.
        String[] patterns = excludeField.getText().split(",");
        List<String> patternList = new ArrayList<>();
        for (String p : patterns) {
            String trimmed = p.trim();
            if (!trimmed.isEmpty()) {
                patternList.add(trimmed);
            }
        }
        config.setExcludePatterns(patternList);

        if (onSave != null) {
            onSave.accept(config);
        }

        // Runs after the callback; if the callback throws, the dialog stays open.
        dialog.dispose();
    }
}
