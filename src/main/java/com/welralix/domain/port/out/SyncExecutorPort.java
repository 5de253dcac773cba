/*
 * Outbound port that pushes or pulls a whole folder mapping, or syncs one relative path, each
 * returning a boolean.
 */
package com.welralix.domain.port.out;

import com.welralix.domain.model.FolderMapping;

public interface SyncExecutorPort {
    boolean push(FolderMapping folder);
    boolean pull(FolderMapping folder);
    boolean syncPath(FolderMapping folder, String relativePath, boolean isDirectory);
}
