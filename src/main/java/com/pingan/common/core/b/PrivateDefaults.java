package com.pingan.common.core.b;

import com.pingan.common.core.http.core.HttpDataSource;

public class PrivateDefaults {
    /**
     * Whether the private default parameters apply: only when some are set.
     */
    public static boolean enabled() {
        return !HttpDataSource.getInstance().getPrivateDefaultParam().isEmpty();
    }
}
