/*
 * Gets a single high-accuracy location fix with address details and returns it to the bridge
 * callback. It first ensures ACCESS_FINE_LOCATION is granted, asking through RxPermissions if
 * needed, so location only runs once permission is held. Each request creates its own
 * AMapLocationClient, which is destroyed after its first result.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class LocationHandler extends BaseHandler {

    public LocationHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        // The activity is needed only when a runtime permission request has to be shown.
        Activity activity = Apps.getActivity(getContext());
        int selfPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        // When permission is already granted, the request and its asynchronous reply are skipped
        // and the fix starts at once.
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            RxPermissions rxPermissions = new RxPermissions(activity);
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            // A denial gets a CODE_NOT_PERMITTED reply and starts no location
                            // request.
                            if (granted) {
                                location(function);
                            } else {
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启定位权限权限"));
                            }
                        }
                    });
        } else {
            location(function);
        }
    }

    /**
     * Builds a one-shot client per call, so concurrent calls each hold their own client and
     * listener. The reply arrives asynchronously in onLocationChanged, not before this method
     * returns.
     */
    private void location(final CallBackFunction function) {
        // The application context is passed rather than the handler context, so the client does
        // not keep the calling activity alive.
        AMapLocationClient locationClient = new AMapLocationClient(getContext().getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setNeedAddress(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One-shot mode with latest-fix and no cache means the listener should get a fresh fix
        // once rather than a stream of updates.
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        locationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                Map<String, Object> result = new HashMap<>();
                // An error code of 0 means success. Any other code is returned as CODE_ERROR with
                // error_code and error_info in the body.
                if (location.getErrorCode() == 0) {
                    result.put("longitude", location.getLongitude());
                    result.put("latitude", location.getLatitude());
                    result.put("address", location.getAddress());
                    result.put("country", location.getCountry());
                    result.put("province", location.getProvince());
                    result.put("city", location.getCity());
                    result.put("district", location.getDistrict());
                    result.put("street", location.getStreet());
                    result.put("streetNum", location.getStreetNum());
                    result.put("cityCode", location.getCityCode());
                    result.put("adCode", location.getAdCode());
                    // The map is serialised to a JSON string before getResult, so the page
                    // receives the coordinates and address parts as one JSON payload.
                    function.onCallBack(getResult(new Gson().toJson(result)));
                } else {
                    result.put("error_code", location.getErrorCode());
                    result.put("error_info", location.getErrorInfo());
                    function.onCallBack(getResult(CODE_ERROR, location.getErrorInfo(), new Gson().toJson(result)));
                }
                // The client is released after the first result, whether it succeeded or failed,
                // because the option set asks for a single fix.
                locationClient.onDestroy();
            }
        });
        //启动定位
        locationClient.stopLocation();
        locationClient.startLocation();
    }
}
