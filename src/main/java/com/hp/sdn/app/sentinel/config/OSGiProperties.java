/*
 * Keeps configuration in a map that is replaced as a whole on each set or update, so a getter
 * reads one snapshot through the volatile field without locking. Both setProperties and
 * updateProperties then call every registered listener on the caller's thread, passing this object
 * for it to re-read. The getters convert stored values on each read: numbers and booleans are
 * taken as they are, other objects through their toString.
 */
package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.data.Proc1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties filled from a component's configuration map.
 */
public class OSGiProperties implements InternalProperties {

    private static final Logger logger = LoggerFactory.getLogger(OSGiProperties.class);

    /**
     * Never changed in place once published; writers build a new map and swap it in.
     */
    private volatile Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Copy-on-write so listeners can be added while a notification is iterating.
     */
    private final List<Proc1<InternalProperties>> listeners =
            new CopyOnWriteArrayList<Proc1<InternalProperties>>();

    /**
     * Replaces all values.
     */
    public void setProperties(Map<String, ?> properties) {
        values = new HashMap<String, Object>(properties);
        notifyListeners();
    }

    /**
     * Sets the given values, keeping the others.
     */
    public void updateProperties(Map<String, ?> properties) {
        Map<String, Object> merged = new HashMap<String, Object>(values);
        // Given keys override existing ones: {a=1, b=2} updated with {b=3} becomes {a=1, b=3}. A
        // key cannot be removed this way.
        merged.putAll(properties);
        values = merged;
        notifyListeners();
    }

    private void notifyListeners() {
        for (Proc1<InternalProperties> listener : listeners) {
            listener.call(this);
        }
    }

    @Override
    public void addChangeListener(Proc1<InternalProperties> listener) {
        listeners.add(listener);
        listener.call(this);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // Reads through getLong, so strings and any Number type are accepted here too.
        return (int) getLong(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // A fractional Number is truncated by longValue: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // Surrounding spaces are allowed, so " 42 " gives 42, while "4.2" fails to parse,
                // is logged and yields the default.
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                logger.warn("Property {} = {} is not a number", key, value);
            }
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case, so a present value such
        // as "yes" reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }
}
