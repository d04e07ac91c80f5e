// Stand-in for Firebase Remote Config, which can't be had here: there is no server. setValue plays
// the server's part; a value is served by getString after the next fetchAndActivate.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> remote = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setValue(String key, String value) {
        remote.put(key, value);
    }

    public synchronized boolean fetchAndActivate() {
        active.clear();
        active.putAll(remote);
        return true;
    }

    /** "" when the key has no active value, as the real service does. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
