/*
 * Shows /splash.png, scaled to 480 px wide, in a borderless always-on-top window that hides itself
 * after the given duration. A one-shot Swing timer drives the automatic close. close can also be
 * called earlier. When the image resource is absent, nothing is laid out and show does nothing.
 */
package com.welralix.adapter.in.ui;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class SplashScreen {

    private final JWindow window = new JWindow();
    /**
     * Null when the image is missing; show and close use it as that flag.
     */
    private final Timer closeTimer;

    public SplashScreen(int durationMs) {
        window.setAlwaysOnTop(true);
        ImageIcon icon = loadImage();
        if (icon == null) {
            closeTimer = null;
            return;
        }
        int w = 480;
        // Keeps the aspect ratio: a 1200×800 image becomes 480×320.
        int h = (int) ((double) w * icon.getIconHeight() / icon.getIconWidth());
        Image scaled = icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH);
        JLabel label = new JLabel(new ImageIcon(scaled));
        label.setOpaque(true);
        label.setBackground(Color.BLACK);
        window.setContentPane(label);
        window.setSize(w, h);
        window.setLocationRelativeTo(null);
        closeTimer = new Timer(durationMs, e -> close());
        closeTimer.setRepeats(false);
    }

    public void show() {
        if (closeTimer == null) return;
        window.setVisible(true);
        closeTimer.start();
    }

    public void close() {
        // Stopping the timer on an early close prevents it from closing the window a second time.
        if (closeTimer != null) closeTimer.stop();
        window.setVisible(false);
        window.dispose();
    }

    private static ImageIcon loadImage() {
        URL url = SplashScreen.class.getResource("/splash.png");
        if (url == null) return null;
        return new ImageIcon(url);
    }
}
