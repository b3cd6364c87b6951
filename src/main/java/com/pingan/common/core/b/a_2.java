package com.pingan.common.core.b;

import com.pingan.common.core.http.core.HttpDataSource;

public class a_2 {
    /**
     * Whether the private default parameters apply: only when some are set.
     */
    public static boolean c() {
        return !HttpDataSource.getInstance().getPrivateDefaultParam().isEmpty();
    }
}
