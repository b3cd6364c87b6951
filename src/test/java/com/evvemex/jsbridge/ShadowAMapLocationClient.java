/*
 * Replaces AMapLocationClient under Robolectric so no real locating runs. startLocation
 * synchronously hands the registered listener whatever the test stored in next, and the other
 * calls do nothing. setLocationListener must come before startLocation, or the null listener
 * throws.
 */
package com.evvemex.jsbridge;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only stand-in for AMap's location service: startLocation hands the listener the location
 * the test put in {@link #next}; nothing leaves this machine.
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {

    /**
     * Static, so a value set in one test stays until replaced; null is passed to the listener as
     * is.
     */
    public static AMapLocation next;
    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startLocation() {
        listener.onLocationChanged(next);
    }

    @Implementation
    protected void stopLocation() {
    }

    @Implementation
    protected void onDestroy() {
    }
}
