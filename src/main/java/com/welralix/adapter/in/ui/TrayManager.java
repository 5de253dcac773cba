/*
 * Shows a system tray icon whose image and tooltip reflect a daemon state, and a popup menu that
 * forwards clicks to callbacks set from outside. The icon is built by drawing a coloured status
 * dot over a bundled PNG, or over a drawn 16 px fallback if the PNG cannot be read. initialize
 * must run first; until it succeeds, updateState, refreshFromStateMap and showNotification do
 * nothing. The four sync actions run in order on one background worker thread, while the config,
 * log and exit actions run directly on the AWT event thread. dispose removes the icon and stops
 * the worker.
 */
package com.welralix.adapter.in.ui;

import com.welralix.domain.model.FileStateMap;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System tray manager for WelraLix.
 *
 * Provides a system tray icon with a right-click context menu
 * showing daemon status and control options.
 *
 * Icons are loaded from bundled PNG resources:
 * - /icon_white.png (for dark taskbars)
 * - /icon_black.png (for light taskbars)
 * A small colored status dot is overlaid based on daemon state.
 */
public class TrayManager {

    private static final Logger log = LoggerFactory.getLogger(TrayManager.class);

    /**
     * Null until initialize succeeds and again after dispose; every public method that uses it
     * checks for null first, so calls on an unsupported platform are ignored.
     */
    private TrayIcon trayIcon;
    private final FileStateMap fileStateMap;

    public enum DaemonState { RUNNING, SYNCING, PAUSED, ERROR }
    /**
     * The last state passed to updateState; refreshFromStateMap reads it so that a PAUSED state is
     * kept until updateState is called directly.
     */
    private DaemonState currentState = DaemonState.RUNNING;

    // Single-thread executor for tray action callbacks to avoid blocking AWT EDT
    private final ExecutorService actionExecutor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive, so a queued or running tray action never
        // blocks process exit.
        Thread t = new Thread(r, "tray-action");
        t.setDaemon(true);
        return t;
    });

    // Callbacks
    private Runnable onStartSync;
    /**
     * Each callback may be left null; the menu listeners check for null at click time and then do
     * nothing, so setters may also be called after initialize.
     */
    private Runnable onPauseSync;
    private Runnable onForceSync;
    private Runnable onStopAllSync;
    private Runnable onOpenConfig;
    private Runnable onShowLog;
    private Runnable onExit;

    // Cached icons
    private BufferedImage iconWhite;  // for dark taskbar
    /**
     * Both images are loaded together in createIcon; if either is still null, both are read again
     * on the next icon build.
     */
    private BufferedImage iconBlack;  // for light taskbar

    public TrayManager(FileStateMap fileStateMap) {
        this.fileStateMap = fileStateMap;
    }

    /**
     * Initialize and show the system tray icon.
     *
     * @throws AWTException if the tray icon could not be added
     */
    public void initialize() throws AWTException {
        // Returning here leaves trayIcon null, which turns the other public methods into no-ops.
        if (!SystemTray.isSupported()) {
            log.warn("SystemTray is not supported on this platform");
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();

        // Build popup menu
        PopupMenu popup = new PopupMenu("WelraLix");

        MenuItem startItem = new MenuItem("Start Sync");
        // The sync actions go through runOffEdt, so a long callback does not freeze the tray menu.
        startItem.addActionListener(e -> runOffEdt(onStartSync));
        MenuItem pauseItem = new MenuItem("Pause Sync");
        pauseItem.addActionListener(e -> runOffEdt(onPauseSync));
        MenuItem forceItem = new MenuItem("Force Sync Now");
        forceItem.addActionListener(e -> runOffEdt(onForceSync));
        MenuItem stopAllItem = new MenuItem("Stop All Sync");
        stopAllItem.addActionListener(e -> runOffEdt(onStopAllSync));
        MenuItem configItem = new MenuItem("Open Config");
        // Config, log and exit run on the AWT event thread itself, so the menu waits until each
        // callback returns.
        configItem.addActionListener(e -> {
            if (onOpenConfig != null) onOpenConfig.run();
        });
        MenuItem logItem = new MenuItem("Show Log");
        logItem.addActionListener(e -> {
            if (onShowLog != null) onShowLog.run();
        });
        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(e -> {
            if (onExit != null) onExit.run();
        });

        popup.add(startItem);
        popup.add(pauseItem);
        popup.addSeparator();
        popup.add(forceItem);
        popup.add(stopAllItem);
        popup.addSeparator();
        popup.add(configItem);
        popup.add(logItem);
        popup.addSeparator();
        popup.add(exitItem);

        // Create initial icon
        Image icon = createIcon(DaemonState.RUNNING);

        trayIcon = new TrayIcon(icon, "WelraLix \u2014 Running", popup);
        // The tray scales the image to its own slot, so neither the PNG size nor the 16 px
        // fallback has to match it.
        trayIcon.setImageAutoSize(true);

        // Icon activation (e.g. double-click) opens config
        trayIcon.addActionListener(e -> {
            if (onOpenConfig != null) onOpenConfig.run();
        });

        tray.add(trayIcon);
        log.info("System tray icon installed");
    }

    /**
     * Updates the tray icon to reflect the current daemon state.
     */
    public void updateState(DaemonState state) {
        // State changes made before initialize are dropped, and currentState stays as it was.
        if (trayIcon == null) return;
        currentState = state;
        trayIcon.setImage(createIcon(state));

        // Update tooltip
        switch (state) {
            case RUNNING -> trayIcon.setToolTip("WelraLix \u2014 All synced");
            case SYNCING -> trayIcon.setToolTip("WelraLix \u2014 Syncing...");
            case PAUSED -> trayIcon.setToolTip("WelraLix \u2014 Paused");
            case ERROR -> trayIcon.setToolTip("WelraLix \u2014 Error (check log)");
        }
    }

    /**
     * Refresh the icon state based on the current FileStateMap.
     * Does nothing while paused.
     */
    public void refreshFromStateMap() {
        // Errors take priority over pending work: a map that reports both shows ERROR.
        if (currentState == DaemonState.PAUSED) return;
        if (fileStateMap.hasErrors()) {
            updateState(DaemonState.ERROR);
        } else if (fileStateMap.hasPending()) {
            updateState(DaemonState.SYNCING);
            if (trayIcon != null) {
                trayIcon.setToolTip("WelraLix \u2014 Syncing...");
            }
        } else {
            updateState(DaemonState.RUNNING);
        }
    }

    /**
     * Show a balloon notification to the user.
     */
    public void showNotification(String title, String message, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, type);
        }
    }

    /**
     * Creates a tray icon by loading the appropriate PNG (light or dark taskbar),
     * then overlaying a small colored status dot in the bottom-right corner.
     */
    private Image createIcon(DaemonState state) {
        // Load source icons once
        if (iconWhite == null || iconBlack == null) {
            // ImageIO.read throws on a null stream, so a missing resource ends up in the catch and
            // the fallback icon; the fields stay unset and loading is retried on the next call.
            try {
                iconWhite = javax.imageio.ImageIO.read(
                        getClass().getResourceAsStream("/icon_white.png"));
                iconBlack = javax.imageio.ImageIO.read(
                        getClass().getResourceAsStream("/icon_black.png"));
            } catch (Exception e) {
                log.warn("Could not load icon files — using fallback: {}", e.getMessage());
                return createFallbackIcon(state);
            }
        }

        // Pick icon variant based on Windows taskbar theme
        BufferedImage baseIcon = isWindowsDarkTaskbar() ? iconWhite : iconBlack;
        int w = baseIcon.getWidth();
        int h = baseIcon.getHeight();

        // ARGB keeps the PNG's transparent background in the copy.
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(baseIcon, 0, 0, null);

        // Status dot overlay — bottom-right corner
        int dotSize = w / 4;
        int dotX = w - dotSize - 1;
        int dotY = h - dotSize - 1;
        Color dotColor = switch (state) {
            case RUNNING -> new Color(0x4C, 0xAF, 0x50);
            case SYNCING -> new Color(0x42, 0xA5, 0xF5);
            case PAUSED -> new Color(0x9E, 0x9E, 0x9E);
            case ERROR -> new Color(0xF4, 0x43, 0x36);
        };

        // Draw dot with thin border for visibility
        g.setColor(isWindowsDarkTaskbar() ? new Color(30, 30, 30) : Color.WHITE);
        // The border is one pixel larger on each side, so it shows as a thin ring around the
        // coloured dot drawn next.
        g.fillOval(dotX - 1, dotY - 1, dotSize + 2, dotSize + 2);
        g.setColor(dotColor);
        g.fillOval(dotX, dotY, dotSize, dotSize);

        g.dispose();
        return result;
    }

    /**
     * Detect if Windows taskbar is in dark mode by checking the registry.
     * Returns true if dark taskbar (use white icon).
     */
    private boolean isWindowsDarkTaskbar() {
        try {
            // On systems without the reg command, start throws and the catch below assumes a dark
            // taskbar.
            ProcessBuilder pb = new ProcessBuilder(
                    "reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "SystemUsesLightTheme");
            // Merging stderr into stdout lets the single read below drain all output from the
            // process.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // All output is read before waitFor, so the process cannot stall on a full output
            // pipe.
            String output = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            // Value = 0x0 means dark theme, 0x1 means light theme
            return output.contains("0x0");
        } catch (Exception e) {
            log.debug("Could not detect Windows theme, assuming dark: {}", e.getMessage());
            return true; // default to white icon
        }
    }

    /**
     * Fallback programmatic icon when PNG resources can't be loaded.
     */
    private Image createFallbackIcon(DaemonState state) {
        // The fixed 16 px size is scaled by the tray because setImageAutoSize is on.
        int size = 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // RUNNING and SYNCING share one colour here; only ERROR and PAUSED look different in the
        // fallback.
        Color color = state == DaemonState.ERROR ? new Color(220, 50, 50) :
                      state == DaemonState.PAUSED ? Color.GRAY :
                      new Color(50, 130, 220);
        g.setColor(color);
        // A 1 px inset gives a 14 px circle, so antialiased edges are not clipped.
        g.fillOval(1, 1, size - 2, size - 2);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        FontMetrics fm = g.getFontMetrics();
        // x centres the glyph's width; y places the baseline so that the font's line height is
        // centred vertically in the 16 px square.
        g.drawString("S", (size - fm.stringWidth("S")) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        return image;
    }

    // ==================== Callback Setters ====================

    public void setOnStartSync(Runnable onStartSync) { this.onStartSync = onStartSync; }
    public void setOnPauseSync(Runnable onPauseSync) { this.onPauseSync = onPauseSync; }
    public void setOnForceSync(Runnable onForceSync) { this.onForceSync = onForceSync; }
    public void setOnStopAllSync(Runnable onStopAllSync) { this.onStopAllSync = onStopAllSync; }
    public void setOnOpenConfig(Runnable onOpenConfig) { this.onOpenConfig = onOpenConfig; }
    public void setOnShowLog(Runnable onShowLog) { this.onShowLog = onShowLog; }
    public void setOnExit(Runnable onExit) { this.onExit = onExit; }

    public DaemonState getCurrentState() { return currentState; }

    /** Runs a callback off the AWT EDT to avoid blocking the tray menu. */
    private void runOffEdt(Runnable callback) {
        if (callback != null) {
            // With a single worker thread, actions run one at a time in click order; a later click
            // waits until the earlier callback finishes.
            actionExecutor.submit(() -> {
                try {
                    callback.run();
                } catch (Exception ex) {
                    // Without this catch, submit would keep the exception in a Future that is
                    // never read, and the failure would leave no trace.
                    log.error("Tray action failed: {}", ex.getMessage(), ex);
                }
            });
        }
    }

    /** Releases all resources held by this TrayManager. */
    public void dispose() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
        // shutdown lets already queued actions finish; any runOffEdt call after this is rejected
        // by the executor.
        actionExecutor.shutdown();
    }
}
