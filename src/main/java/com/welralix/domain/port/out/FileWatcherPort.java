/*
 * Outbound port that registers folder mappings for watching, possibly failing with IOException,
 * and stops watching.
 */
package com.welralix.domain.port.out;

import com.welralix.domain.model.FolderMapping;

import java.io.IOException;

public interface FileWatcherPort {
    void registerFolder(FolderMapping folder) throws IOException;
    void stop();
}
