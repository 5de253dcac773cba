/*
 * Holds the sync settings that Gson maps to and from JSON by the serialized names; because the
 * class has an implicit no-argument constructor, each field keeps its initializer default when its
 * key is absent. The getters hand out the live lists, so changes made through them alter this
 * config directly.
 */
package com.welralix.domain.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncConfig {

    @SerializedName("debounceMs")
    private long debounceMs = 1500;

    @SerializedName("pullIntervalSeconds")
    private int pullIntervalSeconds = 60;

    @SerializedName("encryptAtRest")
    private boolean encryptAtRest = false;

    /**
     * Copied into an ArrayList because Arrays.asList alone is fixed-size, so callers can add or
     * remove patterns.
     */
    @SerializedName("excludePatterns")
    private List<String> excludePatterns = new ArrayList<>(
            Arrays.asList(".git", "node_modules", "*.class", "target/"));

    @SerializedName("extraRcloneFlags")
    private String extraRcloneFlags = "";

    @SerializedName("remotes")
    private List<RemoteConfig> remotes = new ArrayList<>();

    @SerializedName("folders")
    private List<FolderMapping> folders = new ArrayList<>();

    public long getDebounceMs() { return debounceMs; }
    public void setDebounceMs(long debounceMs) { this.debounceMs = debounceMs; }

    public int getPullIntervalSeconds() { return pullIntervalSeconds; }
    public void setPullIntervalSeconds(int pullIntervalSeconds) { this.pullIntervalSeconds = pullIntervalSeconds; }

    public boolean isEncryptAtRest() { return encryptAtRest; }
    public void setEncryptAtRest(boolean encryptAtRest) { this.encryptAtRest = encryptAtRest; }

    public List<String> getExcludePatterns() { return excludePatterns; }
    public void setExcludePatterns(List<String> excludePatterns) { this.excludePatterns = excludePatterns; }

    public String getExtraRcloneFlags() { return extraRcloneFlags; }
    public void setExtraRcloneFlags(String extraRcloneFlags) { this.extraRcloneFlags = extraRcloneFlags; }

    public List<RemoteConfig> getRemotes() { return remotes; }
    public void setRemotes(List<RemoteConfig> remotes) { this.remotes = remotes; }

    public List<FolderMapping> getFolders() { return folders; }
    public void setFolders(List<FolderMapping> folders) { this.folders = folders; }

    /**
     * Linear scan that returns the first remote whose name equals the argument, or null when the
     * name is null or nothing matches; with duplicate names, later entries are never returned.
     */
    public RemoteConfig findRemote(String name) {
        if (name == null) return null;
        for (RemoteConfig r : remotes) {
            if (name.equals(r.getName())) return r;
        }
        return null;
    }
}
