/*
 * Outbound port for showing a titled notification and reporting a daemon status string.
 */
package com.welralix.domain.port.out;

public interface NotificationPort {
    void showNotification(String title, String message);
    void updateDaemonState(String status);
}
