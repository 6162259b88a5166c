package com.jalranex.android.boldapp.configuration;

import java.util.ArrayList;

/**
 * Every stored configuration, kept as one JSON list by ConfigurationDataStore.
 */
public class ConfigurationKeyValueList extends ArrayList<ConfigurationKeyValue> {
}
