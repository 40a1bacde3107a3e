package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.data.Proc1;

/**
 * Read access to configuration values, which may arrive as String, Number or Boolean. A missing
 * or unreadable value gives the default.
 */
public interface InternalProperties {

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Calls the listener at once with the current values, and again after every change.
     */
    void addChangeListener(Proc1<InternalProperties> listener);
}
