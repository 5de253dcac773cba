/*
 * Swing panel that shows the daemon log file and keeps it current. startTailing loads up to the
 * last 150 KB on a background worker, then a Swing timer fires every second. Each tick starts a
 * worker that decodes only the bytes past lastFileSize, the byte offset shared by readTail,
 * pollNewLines and clear. Text in the area is trimmed to bound memory, and the caret follows the
 * end while auto-scroll is ticked.
 */
package com.welralix.adapter.in.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Simple log viewer panel that tails the daemon log file.
 */
public class LogPanel extends JPanel {

    private static final int TAIL_INTERVAL_MS = 1000;
    private static final int MAX_DISPLAY_BYTES = 150 * 1024;
    private static final int MAX_BUFFER_CHARS = 200_000;

    private final JTextArea logArea;
    private final JCheckBox autoScrollCheckbox;
    private Timer tailTimer;
    /**
     * Byte length of the file already shown. New text is decoded from this offset, and a file
     * shorter than it is treated as truncated.
     */
    private long lastFileSize = 0;
    private final Path logFilePath;

    public LogPanel() {
        String appData = System.getenv("LOCALAPPDATA");
        // Falls back to the home directory when LOCALAPPDATA is unset or empty.
        if (appData == null || appData.isEmpty()) appData = System.getProperty("user.home");
        logFilePath = Paths.get(appData, "WelraLix", "logs", "sync-daemon.log");

        setLayout(new BorderLayout());

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(new Font("Consolas", Font.PLAIN, 12));
        logArea.setBackground(new Color(30, 30, 30));
        logArea.setForeground(new Color(200, 200, 200));
        logArea.setCaretColor(Color.WHITE);
        logArea.setLineWrap(false);
        JScrollPane scrollPane = new JScrollPane(logArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Buttons bar
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        JButton clearButton = new JButton("Pulisci");
        clearButton.setMargin(new Insets(2, 6, 2, 6));
        clearButton.addActionListener(e -> clear());
        autoScrollCheckbox = new JCheckBox("Auto-scroll", true);
        autoScrollCheckbox.setFont(autoScrollCheckbox.getFont().deriveFont(11f));
        toolbar.add(clearButton);
        toolbar.add(autoScrollCheckbox);

        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Start tailing the log file. Does nothing if tailing is already running.
     */
    public void startTailing() {
        // The guard stops a second timer from starting while one runs. After stopTailing, the
        // initial load repeats and a new timer replaces the stopped one.
        if (tailTimer != null && tailTimer.isRunning()) return;

        // Load the tail of the file
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() { return readTail(); }
            @Override protected void done() {
                try {
                    logArea.setText(get());
                    logArea.setCaretPosition(logArea.getDocument().getLength());
                } catch (Exception e) {
                    logArea.setText("Errore caricamento log: " + e.getMessage());
                }
            }
        }.execute();

        tailTimer = new Timer(TAIL_INTERVAL_MS, e -> pollNewLines());
        tailTimer.setRepeats(true);
        tailTimer.start();
    }

    public void stopTailing() {
        if (tailTimer != null) tailTimer.stop();
    }

    public void clear() {
        logArea.setText("");
        // What the file holds now counts as seen, so the next poll shows only newer lines.
        lastFileSize = logFilePath.toFile().length();
    }

    private String readTail() {
        try {
            if (!Files.exists(logFilePath)) {
                return "File di log non trovato: " + logFilePath + "\n";
            }
            byte[] allBytes = Files.readAllBytes(logFilePath);
            // Recording the full length, not the shown slice, makes the next poll start after the
            // last byte read.
            lastFileSize = allBytes.length;

            // For a 200 KB file, 204800 − 153600 gives start 51200, so only the final 150 KB is
            // decoded.
            int start = Math.max(0, allBytes.length - MAX_DISPLAY_BYTES);
            String content = new String(allBytes, start, allBytes.length - start, StandardCharsets.UTF_8);
            if (start > 0) {
                int firstNewline = content.indexOf('\n');
                // The cut usually lands mid-line, so the partial first line is dropped and a
                // header takes its place. If no newline appears in the first 500 characters, the
                // text is kept as is, with no header.
                if (firstNewline >= 0 && firstNewline < 500) {
                    content = "... (ultimi ~" + (MAX_DISPLAY_BYTES / 1024) + "KB) ...\n"
                            + content.substring(firstNewline + 1);
                }
            }
            return content;
        } catch (IOException e) {
            return "Errore lettura log: " + e.getMessage() + "\n";
        }
    }

    /**
     * The timer calls this on the event thread. The file work runs on a worker, so reading never
     * blocks the UI.
     */
    private void pollNewLines() {
        new SwingWorker<String, Void>() {
            private boolean reread;

            @Override protected String doInBackground() {
                try {
                    if (!Files.exists(logFilePath)) return null;
                    long currentSize = Files.size(logFilePath);
                    // A smaller file counts as rotated or truncated: the offset resets, the tail
                    // is reread, and reread tells done to replace the text rather than append. An
                    // equal size means nothing new.
                    if (currentSize <= lastFileSize) {
                        if (currentSize < lastFileSize) {
                            lastFileSize = 0;
                            reread = true;
                            return readTail();
                        }
                        return null;
                    }

                    byte[] allBytes = Files.readAllBytes(logFilePath);
                    // The file may change between the size check and the read, so the length
                    // actually read is checked again.
                    if (allBytes.length <= lastFileSize) return null;

                    // Decode only the bytes past the last seen offset
                    int offset = (int) Math.min(lastFileSize, allBytes.length);
                    String newContent = new String(allBytes, offset, allBytes.length - offset, StandardCharsets.UTF_8);
                    lastFileSize = allBytes.length;
                    return newContent;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override protected void done() {
                try {
                    String newText = get();
                    if (newText == null || newText.isEmpty()) return;
                    if (reread) {
                        logArea.setText(newText);
                    } else {
                        logArea.append(newText);
                    }

                    // Trim old buffer
                    if (logArea.getDocument().getLength() > MAX_BUFFER_CHARS) {
                        try {
                            // At 210,000 characters this removes 210000 − 200000 + 50000 = 60,000
                            // from the start, leaving 150,000. Trimming therefore happens in large
                            // steps rather than on every poll.
                            logArea.getDocument().remove(0, logArea.getDocument().getLength() - MAX_BUFFER_CHARS + 50_000);
                        } catch (Exception ignored) {}
                    }
                    if (autoScrollCheckbox.isSelected()) {
                        logArea.setCaretPosition(logArea.getDocument().getLength());
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }
}
