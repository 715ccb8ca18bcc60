/*
 * Keeps preference values in memory in front of a SharedPreferences instance and writes each
 * change back. Each typed getter reads through: the first read caches the saved value, or the
 * default if none is saved, and later reads come from the cache. Setters update the cache and
 * persist the change, and null removes the key from both. The constructor allows only one instance
 * to be built, so a subclass must create it once.
 */
package com.torderen;

import android.content.SharedPreferences;

import java.util.HashMap;

public abstract class PrefStore {
    private static PrefStore instance = null;

    private final SharedPreferences prefs;
    
    private final HashMap<String, Boolean> boolCache;
    private final HashMap<String, Integer> intCache;
    private final HashMap<String, Long> longCache;
    private final HashMap<String, String> stringCache;

    private volatile HashMap<String, String> stringValues = new HashMap<>();

    public PrefStore(SharedPreferences prefs) {
        if (instance != null) {
            throw new IllegalStateException("This must be implemented as singleton (create use get() and initIfNeedeAndGet(Context) in extending class).");
        }

        instance = this;
        this.prefs = prefs;

        boolCache = new HashMap<>();
        intCache = new HashMap<>();
        longCache = new HashMap<>();
        stringCache = new HashMap<>();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public int getInt(String key, int defValue) {
        // The default is cached too: with nothing saved, getInt("k", 5) caches 5 and a later
        // getInt("k", 7) still returns 5.
        if (!intCache.containsKey(key)) {
            intCache.put(key, prefs.getInt(key, defValue));
        }

        return intCache.get(key);
    }

    public void setInt(String key, Integer value) {
        // Null drops the key from the cache, and persistInt removes it from storage, so the next
        // getInt falls back to its default.
        if (value == null) {
            intCache.remove(key);
        } else {
            intCache.put(key, value);
        }

        persistInt(key, value);
    }

    public long getLong(String key, long defValue) {
        if (!longCache.containsKey(key)) {
            longCache.put(key, prefs.getLong(key, defValue));
        }

        return longCache.get(key);
    }

    public void setLong(String key, Long value) {
        if (value == null) {
            longCache.remove(key);
        } else {
            longCache.put(key, value);
        }

        persistLong(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (!boolCache.containsKey(key)) {
            boolCache.put(key, prefs.getBoolean(key, defValue));
        }

        return boolCache.get(key);
    }

    public void setBoolean(String key, Boolean value) {
        if (value == null) {
            boolCache.remove(key);
        } else {
            boolCache.put(key, value);
        }

        persistBoolean(key, value);
    }

    /**
     * Stores a Boolean, Integer or Long under its setter; a null key stores nothing.
     */
    public void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value instanceof Boolean) {
            setBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            setInt(key, (Integer) value);
        } else if (value instanceof Long) {
            setLong(key, (Long) value);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    private synchronized void persistInt(String key, Integer value) {
        SharedPreferences.Editor prefseditor = prefs.edit();
        if (value == null) {
            prefseditor.remove(key);
        } else {
            prefseditor.putInt(key, value);
        }
        prefseditor.apply();
    }

    private synchronized void persistLong(String key, Long value) {
        SharedPreferences.Editor prefseditor = prefs.edit();
        if (value == null) {
            prefseditor.remove(key);
        } else {
            prefseditor.putLong(key, value);
        }
        prefseditor.apply();
    }

    private synchronized void persistBoolean(String key, Boolean value) {
        SharedPreferences.Editor prefseditor = prefs.edit();
        if (value == null) {
            prefseditor.remove(key);
        } else {
            prefseditor.putBoolean(key, value);
        }
        prefseditor.apply();
    }
}
