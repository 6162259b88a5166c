/*
 * Pairs a client identifier with the configuration stored for it; ConfigurationKeyValueList holds
 * these pairs. Both values are set once in the constructor and only read afterwards.
 */
package com.jalranex.android.boldapp.configuration;

import com.jalranex.boldapp.api.bean.configuration.Configuration;

/**
 * One stored configuration and the client identifier it belongs to.
 */
public class ConfigurationKeyValue {

    private String identifier;
    private Configuration configuration;

    public ConfigurationKeyValue(String identifier, Configuration configuration) {
        this.identifier = identifier;
        this.configuration = configuration;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
