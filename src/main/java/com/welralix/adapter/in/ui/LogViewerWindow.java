/*
 * A standalone window that tails the same daemon log. show builds a frame on the event thread,
 * loads up to the last 150 KB, and starts a one-second timer whose ticks run pollNewLines.
 * lastFileSize is the byte offset of text already shown: readTail sets it, each poll advances it,
 * Refresh reloads from it, and Clear View moves it to the file's current length. Only one poll
 * worker runs at a time, and dispose stops the timer and releases the frame so a later show builds
 * a fresh one.
 */
package com.welralix.adapter.in.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log viewer window that tails the daemon log file.
 * Uses Swing Timer + SwingWorker for background I/O to avoid EDT blocking.
 */
public class LogViewerWindow {

    private static final Logger log = LoggerFactory.getLogger(LogViewerWindow.class);

    private static final int TAIL_INTERVAL_MS = 1000;
    /** Max bytes of the file tail shown when (re)loading */
    private static final int MAX_DISPLAY_BYTES = 150 * 1024;
    /** Max characters kept in the text area buffer */
    private static final int MAX_BUFFER_CHARS = 200_000;

    private JFrame frame;
    private JTextArea logArea;
    private Timer tailTimer;
    private long lastFileSize = 0;
    /**
     * The latest poll worker. pollNewLines checks it and skips ticks while an earlier read is
     * still running.
     */
    private SwingWorker<String, Void> pollWorker;
    private final Path logFilePath;

    public LogViewerWindow() {
        String appData = System.getenv("LOCALAPPDATA");
        if (appData == null || appData.isEmpty()) {
            appData = System.getProperty("user.home");
        }
        // Falls back to the home directory when LOCALAPPDATA is unset or empty.
        this.logFilePath = Paths.get(appData, "WelraLix", "logs", "sync-daemon.log");
    }

    /**
     * Lets a caller point the viewer at any log file instead of the default location.
     */
    public LogViewerWindow(Path logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void show() {
        // A visible frame is only raised. A hidden frame is not shown again; a new one is built on
        // the event thread in its place.
        if (frame != null && frame.isVisible()) {
            frame.toFront();
            return;
        }
        SwingUtilities.invokeLater(this::buildUI);
    }

    private void buildUI() {
        // The frame and timer of an earlier, now hidden window are released before new ones are
        // built.
        dispose();
        frame = new JFrame("WelraLix Log Viewer");
        // Closing hides the frame rather than disposing it. The windowClosing handler below stops
        // the timer, so a hidden window stops polling.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setSize(850, 520);
        frame.setLocationRelativeTo(null);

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

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton clearButton = new JButton("Clear View");
        clearButton.addActionListener(e -> {
            logArea.setText("");
            // What the file holds now counts as seen, so the next poll shows only newer lines.
            lastFileSize = logFilePath.toFile().length();
        });
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(e -> loadInitial());
        // The checkbox is a local, so it reaches pollNewLines through the timer lambda instead of
        // through a field.
        JCheckBox autoScrollCheckbox = new JCheckBox("Auto-scroll", true);

        buttonPanel.add(clearButton);
        buttonPanel.add(refreshButton);
        buttonPanel.add(autoScrollCheckbox);

        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Load initial content in background
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() { return readTail(); }
            @Override protected void done() {
                try {
                    String content = get();
                    logArea.setText(content);
                    logArea.setCaretPosition(logArea.getDocument().getLength());
                } catch (Exception e) {
                    logArea.setText("Error loading log: " + e.getMessage());
                }
            }
        }.execute();

        // Periodic tail
        tailTimer = new Timer(TAIL_INTERVAL_MS, e -> pollNewLines(autoScrollCheckbox));
        tailTimer.setRepeats(true);
        tailTimer.start();

        // The timer starts before the frame is shown, so on the first opening windowOpened finds
        // it already running.
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                if (tailTimer != null) tailTimer.stop();
            }
            @Override public void windowOpened(WindowEvent e) {
                if (tailTimer != null && !tailTimer.isRunning()) tailTimer.start();
            }
        });

        frame.setVisible(true);
    }

    private void loadInitial() {
        // readTail then sets lastFileSize to the file length, so polling resumes after the
        // reloaded tail. If the file is missing, it stays 0, and every byte counts as new once the
        // file appears.
        lastFileSize = 0;
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() { return readTail(); }
            @Override protected void done() {
                try {
                    logArea.setText(get());
                    logArea.setCaretPosition(logArea.getDocument().getLength());
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private String readTail() {
        try {
            if (!Files.exists(logFilePath)) {
                return "Log file not found: " + logFilePath + "\n";
            }

            byte[] allBytes = Files.readAllBytes(logFilePath);
            // The whole file counts as seen, including the part cut off below, so polling
            // continues from its end.
            lastFileSize = allBytes.length;

            // For a 200 KB file, start is 204800 − 153600 = 51200, so the first 51,200 bytes are
            // skipped.
            int start = Math.max(0, allBytes.length - MAX_DISPLAY_BYTES);
            String content = new String(allBytes, start, allBytes.length - start, StandardCharsets.UTF_8);

            // If we skipped bytes, advance to the next complete line
            if (start > 0) {
                int firstNewline = content.indexOf('\n');
                // With the 500-character limit, a cut with no early newline keeps the partial line
                // and gets no header.
                if (firstNewline >= 0 && firstNewline < 500) { // only skip if reasonable
                    content = "... (showing last ~" + (MAX_DISPLAY_BYTES / 1024) + "KB) ...\n"
                            + content.substring(firstNewline + 1);
                }
            }
            return content;
        } catch (IOException e) {
            return "Error reading log: " + e.getMessage() + "\n";
        }
    }

    private void pollNewLines(JCheckBox autoScroll) {
        // A poll still reading the file is left to finish, so two never move lastFileSize at once.
        if (pollWorker != null && !pollWorker.isDone()) return;
        // Read file and extract new content in background
        pollWorker = new SwingWorker<String, Void>() {
            private boolean reread;

            @Override
            protected String doInBackground() {
                try {
                    if (!Files.exists(logFilePath)) return null;
                    long currentSize = Files.size(logFilePath);
                    // A size below the offset resets it and rereads the tail, with reread telling
                    // done to replace the text. An equal size returns null, which done ignores.
                    if (currentSize <= lastFileSize) {
                        if (currentSize < lastFileSize) {
                            // File was rotated/truncated — re-read tail
                            lastFileSize = 0;
                            reread = true;
                            return readTail();
                        }
                        return null; // no new data
                    }

                    byte[] allBytes = Files.readAllBytes(logFilePath);
                    // Checked again because the file may change between Files.size and the read.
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

            @Override
            protected void done() {
                try {
                    String newText = get();
                    if (newText == null || newText.isEmpty()) return;

                    // A re-tail replaces the view, with or without the truncation header
                    if (reread) {
                        logArea.setText(newText);
                    } else {
                        logArea.append(newText);
                    }

                    // Keep the buffer manageable
                    if (logArea.getDocument().getLength() > MAX_BUFFER_CHARS) {
                        try {
                            // Removing length − 200,000 + 50,000 characters leaves 150,000. At
                            // 210,000 characters this drops 60,000 from the start by character
                            // count, so the first remaining line may begin mid-line.
                            logArea.getDocument().remove(0, logArea.getDocument().getLength() - MAX_BUFFER_CHARS + 50_000);
                        } catch (Exception ignored) {}
                    }

                    // The checkbox is read when each poll completes, so toggling it affects the
                    // next update without restarting the timer.
                    if (autoScroll.isSelected()) {
                        logArea.setCaretPosition(logArea.getDocument().getLength());
                    }
                } catch (Exception ignored) {}
            }
        };
        pollWorker.execute();
    }

    /**
     * Setting frame to null makes show treat the window as gone and build a fresh one.
     */
    public void dispose() {
        if (tailTimer != null) tailTimer.stop();
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }
}
