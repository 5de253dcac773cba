/*
 * Outbound port for loading the sync configuration with a password, saving it, and storing and
 * reading back a cached password.
 */
package com.welralix.domain.port.out;

import com.welralix.domain.model.SyncConfig;

public interface ConfigRepositoryPort {
    boolean configExists();
    SyncConfig load(char[] password) throws Exception;
    void setConfig(SyncConfig config);
    void save() throws Exception;
    void savePasswordCache(char[] password);
    char[] loadPasswordCache();
}
