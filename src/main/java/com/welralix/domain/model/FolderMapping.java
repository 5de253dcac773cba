package com.welralix.domain.model;

import com.google.gson.annotations.SerializedName;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * One local folder paired with a remote path, read from JSON by the serialized names below. Field
 * initializers supply the defaults when a key is missing.
 */
public class FolderMapping {

    @SerializedName("localPath")
    private String localPath;

    @SerializedName("remoteName")
    private String remoteName;

    @SerializedName("remotePath")
    private String remotePath;

    @SerializedName("watchMode")
    private String watchMode = "auto";

    /**
     * PollingWatcherService uses this value as both the initial delay and the delay between polls,
     * so it must be positive.
     */
    @SerializedName("pollIntervalSeconds")
    private int pollIntervalSeconds = 15;

    @SerializedName("bidirectional")
    private boolean bidirectional = false;

    /**
     * Per-folder at-rest encryption override.
     * null  = use the global default
     * true  = always encrypt, even if global encryption is off
     * false = always plaintext, even if global encryption is on
     */
    @SerializedName("encryptAtRest")
    private Boolean encryptAtRest;

    @SerializedName("lastSyncTime")
    private long lastSyncTime = 0;

    public FolderMapping() {}

    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public String getRemoteName() { return remoteName; }
    public void setRemoteName(String remoteName) { this.remoteName = remoteName; }

    public String getRemotePath() { return remotePath; }
    public void setRemotePath(String remotePath) { this.remotePath = remotePath; }

    public String getWatchMode() { return watchMode; }
    public void setWatchMode(String watchMode) { this.watchMode = watchMode; }

    public int getPollIntervalSeconds() { return pollIntervalSeconds; }
    public void setPollIntervalSeconds(int pollIntervalSeconds) { this.pollIntervalSeconds = pollIntervalSeconds; }

    public boolean isBidirectional() { return bidirectional; }
    public void setBidirectional(boolean bidirectional) { this.bidirectional = bidirectional; }

    public Boolean getEncryptAtRest() { return encryptAtRest; }
    public void setEncryptAtRest(Boolean encryptAtRest) { this.encryptAtRest = encryptAtRest; }

    /**
     * Returns the effective at-rest encryption flag for this mapping,
     * considering the per-folder override and the global default.
     *
     * @param globalEncryptAtRest the global at-rest encryption default
     * @return true if files should be encrypted at rest
     */
    public boolean isEffectiveEncryptAtRest(boolean globalEncryptAtRest) {
        // null falls back to the global default; a non-null value overrides it either way.
        return encryptAtRest != null ? encryptAtRest : globalEncryptAtRest;
    }

    /** Returns the full rclone remote string: "name:path" */
    public String getRcloneRemote() {
        // Example: remoteName "nas" and remotePath "backup/docs" give "nas:backup/docs". A null
        // field appears as "null".
        return remoteName + ":" + remotePath;
    }

    public String getCryptRemoteName() {
        // Example: "nas" gives "nas_crypt".
        return remoteName + "_crypt";
    }

    public long getLastSyncTime() { return lastSyncTime; }
    public void setLastSyncTime(long lastSyncTime) { this.lastSyncTime = lastSyncTime; }

    public String getDisplayName() {
        // A root path such as "/" has no file name, so the whole path is shown.
        if (localPath == null || localPath.isEmpty()) return "(senza nome)";
        Path p = Paths.get(localPath);
        return p.getFileName() != null ? p.getFileName().toString() : localPath;
    }

    @Override
    public String toString() {
        return localPath + " -> " + remoteName + ":" + remotePath + " [" + watchMode +
               (bidirectional ? ", bidi" : "") +
               "]";
    }
}
