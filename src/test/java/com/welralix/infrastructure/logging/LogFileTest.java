/*
 * Checks the logging setup end to end. Messages logged through SLF4J must reach sync-daemon.log
 * under the LOCALAPPDATA app folder with sensitive values redacted. LogPanel must tail that same
 * file into its text area, and clear must drop earlier lines for good.
 */
package com.welralix.infrastructure.logging;

import static com.welralix.TestRclone.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welralix.adapter.in.ui.LogPanel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LogFileTest {

    private static final Logger log = LoggerFactory.getLogger(LogFileTest.class);

    @Test
    void logFileInTheAppFolderGetsMessagesWithSecretsRedacted() throws Exception {
        Path logFile = Paths.get(System.getenv("LOCALAPPDATA"), "WelraLix", "logs", "sync-daemon.log");
        // Only bytes appended after this offset are examined, so earlier runs' content cannot
        // satisfy the assertions. The int cast assumes a log under 2 GB.
        int start = Files.exists(logFile) ? (int) Files.size(logFile) : 0;
        log.info("connecting with password={} to host-7", "hunter2xyz");
        log.info("sending Authorization: Bearer {} to host-8", "tok3nvalue");

        byte[] bytes = Files.readAllBytes(logFile);
        String content = new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
        // The expected text shows the whole key-and-value span replaced, not just the value.
        assertTrue(content.contains("connecting with [REDACTED] to host-7"));
        assertFalse(content.contains("hunter2xyz"));
        assertTrue(content.contains("sending [REDACTED] to host-8"));
        assertFalse(content.contains("tok3nvalue"));
    }

    @Test
    void logPanelTailsTheFileAndStaysClearedAfterPulisci() throws Exception {
        // Logged before the panel exists, so tailing must pick up content already in the file.
        log.info("line before the clear");
        LogPanel panel = new LogPanel();
        // Reaches the text area as the view of the scroll pane at child index 1, so the cast
        // breaks if the panel's layout changes.
        JTextArea area = (JTextArea) ((JScrollPane) panel.getComponent(1)).getViewport().getView();
        SwingUtilities.invokeAndWait(panel::startTailing);
        awaitTrue(() -> area.getText().contains("line before the clear"), 5000);

        SwingUtilities.invokeAndWait(panel::clear);
        log.info("line after the clear");
        awaitTrue(() -> area.getText().contains("line after the clear"), 5000);
        // After clear, new lines arrive while the old one stays gone, so tailing does not re-read
        // the file from the start.
        assertFalse(area.getText().contains("line before the clear"));
        SwingUtilities.invokeAndWait(panel::stopTailing);
    }
}
