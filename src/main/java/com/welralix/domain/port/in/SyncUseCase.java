/*
 * Inbound port listing the sync operations a caller can start, pause, resume, stop, force or aim
 * at one path.
 */
package com.welralix.domain.port.in;

import com.welralix.domain.model.FolderMapping;

public interface SyncUseCase {
    void startSync(FolderMapping folder);
    void pauseSync();
    void resumeSync();
    void stopAllSync();
    void forceSyncAll();
    boolean syncPath(FolderMapping folder, String relativePath, boolean isDirectory);
}
