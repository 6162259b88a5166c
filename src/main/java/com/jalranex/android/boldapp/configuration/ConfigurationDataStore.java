/*
 * Stores Configuration objects keyed by a string identifier as one Gson-serialized JSON list under
 * a single key in the app's default SharedPreferences. A save reads the whole list, drops the
 * entry with the same identifier, appends the new pair and writes the list back. A lookup
 * deserializes the whole list and scans it in order.
 */
package com.jalranex.android.boldapp.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jalranex.boldapp.api.bean.configuration.Configuration;

import java.util.Iterator;

public class ConfigurationDataStore {

    public static final String CONFIGURATION_DATA_STORE = "configuration_data_store";

    private Context context;

    public ConfigurationDataStore(Context context) {
        this.context = context;
    }


    /**
     * Removes only the first entry with a matching identifier, because the loop breaks after it,
     * and then appends the replacement, so an updated entry moves to the end of the list.
     */
    public void saveConfiguration(String identifier, Configuration configuration) {
        ConfigurationKeyValueList list = getList();
        // remove
        Iterator<ConfigurationKeyValue> listIter = list.iterator();
        while (listIter.hasNext()) {
            ConfigurationKeyValue item = listIter.next();
            if (item.getIdentifier().equals(identifier)) {
                listIter.remove();
                break;
            }
        }
        // add item
        list.add(new ConfigurationKeyValue(identifier, configuration));
        // save again
        saveList(list);
    }

    /**
     * Getting a configuration can be a costly operation. The retuned configuration is not cached as we have a
     * ConfigurationProvider.getSavedConfiguration() method which caches values.
     */
    public Configuration getConfiguration(String identifier) {
        ConfigurationKeyValueList list = getList();
        for (ConfigurationKeyValue item : list) {
            if (item.getIdentifier().equals(identifier))
                return item.getConfiguration();
        }
        return null;
    }

    /**
     * Returns an empty list when nothing is stored yet. Each call builds a new list from the
     * stored JSON, so changes to it are kept only after they are passed to saveList.
     */
    public ConfigurationKeyValueList getList() {
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(CONFIGURATION_DATA_STORE, null);
        if (data == null)
            return new ConfigurationKeyValueList();
        return new Gson().fromJson(data, ConfigurationKeyValueList.class);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getList right after this call already sees the new list.
     */
    public void saveList(ConfigurationKeyValueList list) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CONFIGURATION_DATA_STORE, new Gson().toJson(list)).apply();
    }
}
