/*
 * Holds one remote backend's settings as Gson maps them by their serialized names, with sftp as
 * the default type and 22 as the default port. validate checks that the fields needed by the
 * chosen type are set and returns the first problem it finds as a message.
 */
package com.welralix.domain.model;

import com.google.gson.annotations.SerializedName;

/**
 * Remote backend configuration.
 * The "type" field determines which rclone backend is used.
 */
public class RemoteConfig {

    @SerializedName("name")
    private String name;

    /**
     * Selects which type-specific branch validate runs.
     */
    @SerializedName("type")
    private String type = "sftp";

    @SerializedName("host")
    private String host;

    /**
     * Checked only when the type is sftp.
     */
    @SerializedName("port")
    private int port = 22;

    @SerializedName("user")
    private String user;

    @SerializedName("pass")
    private String pass;

    @SerializedName("keyFilePath")
    private String keyFilePath;

    @SerializedName("s3Provider")
    private String s3Provider;

    @SerializedName("s3Endpoint")
    private String s3Endpoint;

    @SerializedName("s3AccessKeyId")
    private String s3AccessKeyId;

    @SerializedName("s3SecretAccessKey")
    private String s3SecretAccessKey;

    @SerializedName("s3Region")
    private String s3Region;

    @SerializedName("s3Bucket")
    private String s3Bucket;

    @SerializedName("webdavUrl")
    private String webdavUrl;

    @SerializedName("webdavVendor")
    private String webdavVendor;

    /**
     * Gson can build the object through this constructor, so fields missing from the JSON keep
     * their initial values.
     */
    public RemoteConfig() {}

    // Getters/Setters generici
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPass() { return pass; }
    public void setPass(String pass) { this.pass = pass; }
    public String getKeyFilePath() { return keyFilePath; }
    public void setKeyFilePath(String keyFilePath) { this.keyFilePath = keyFilePath; }

    // S3
    public String getS3Provider() { return s3Provider; }
    public void setS3Provider(String s3Provider) { this.s3Provider = s3Provider; }
    public String getS3Endpoint() { return s3Endpoint; }
    public void setS3Endpoint(String s3Endpoint) { this.s3Endpoint = s3Endpoint; }
    public String getS3AccessKeyId() { return s3AccessKeyId; }
    public void setS3AccessKeyId(String s3AccessKeyId) { this.s3AccessKeyId = s3AccessKeyId; }
    public String getS3SecretAccessKey() { return s3SecretAccessKey; }
    public void setS3SecretAccessKey(String s3SecretAccessKey) { this.s3SecretAccessKey = s3SecretAccessKey; }
    public String getS3Region() { return s3Region; }
    public void setS3Region(String s3Region) { this.s3Region = s3Region; }
    public String getS3Bucket() { return s3Bucket; }
    public void setS3Bucket(String s3Bucket) { this.s3Bucket = s3Bucket; }

    // WebDAV
    public String getWebdavUrl() { return webdavUrl; }
    public void setWebdavUrl(String webdavUrl) { this.webdavUrl = webdavUrl; }
    public String getWebdavVendor() { return webdavVendor; }
    public void setWebdavVendor(String webdavVendor) { this.webdavVendor = webdavVendor; }

    /**
     * Validates the credentials required for the selected backend.
     *
     * @return error message if credentials are missing, null if OK
     */
    public String validate() {
        // Checks run in order and return at the first failure, so a caller sees one problem at a
        // time.
        if (name == null || name.trim().isEmpty()) return "Remote name is required";
        // The whole name must be letters, digits, '_' or '-'; "Storage 1TB" fails because of the
        // space, and "Storage-1TB" passes.
        if (!name.matches("[a-zA-Z0-9_-]+")) return "Remote name: no spaces allowed (use underscores or hyphens, e.g. Storage-1TB)";

        if (type == null || type.trim().isEmpty()) return "Backend type is required";

        // Type-specific validation
        switch (type) {
            // type is non-null here because of the earlier check, and the match is exact: "SFTP"
            // matches no case and gets only the common checks.
            case "sftp":
                if (host == null || host.trim().isEmpty()) return "Host is required for SFTP";
                if (user == null || user.trim().isEmpty()) return "Username is required for SFTP";
                // Either a password or a key path is enough; an empty string counts as missing.
                if ((pass == null || pass.isEmpty()) && (keyFilePath == null || keyFilePath.isEmpty()))
                    return "Either password or SSH key path is required for SFTP";
                // The port is checked last, so port 0 with host, user and password set returns
                // this message.
                if (port < 1 || port > 65535) return "Port must be between 1 and 65535";
                break;
            case "s3":
                // Only the two keys are required; provider, endpoint, region and bucket may stay
                // null.
                if (s3AccessKeyId == null || s3AccessKeyId.isEmpty()) return "Access Key ID is required for S3";
                if (s3SecretAccessKey == null || s3SecretAccessKey.isEmpty()) return "Secret Access Key is required for S3";
                break;
            case "webdav":
                // The URL is the only field this type requires.
                if (webdavUrl == null || webdavUrl.isEmpty()) return "URL is required for WebDAV";
                break;
        }
        // null means every check for the selected type passed.
        return null; // OK
    }

    @Override
    public String toString() {
        // E.g. "Storage-1TB (sftp)".
        return name + " (" + type + ")";
    }
}
