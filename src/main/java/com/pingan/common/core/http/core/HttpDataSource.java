package com.pingan.common.core.http.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the default parameters added to every request. The maps are live: callers fill them.
 */
public class HttpDataSource {
    private static final HttpDataSource INSTANCE = new HttpDataSource();

    private final Map<String, String> defaultParam = new HashMap<>();
    private final Map<String, String> privateDefaultParam = new HashMap<>();

    public static HttpDataSource getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getDefaultParam() {
        return defaultParam;
    }

    /**
     * Used instead of the defaults for apis marked MultiDomain(isPravate = true).
     */
    public Map<String, String> getPrivateDefaultParam() {
        return privateDefaultParam;
    }
}
