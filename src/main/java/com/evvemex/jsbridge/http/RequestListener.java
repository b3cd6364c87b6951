package com.evvemex.jsbridge.http;

/**
 * 网络请求回调接口<br>
 */

public interface RequestListener<T> {

    /**
     * 请求网络成功
     * @param data
     */
    void onSuccess(T data);

    /**
     * 请求网络失败
     * @param reason
     * @param code
     */
    void onFailure(String reason, String code);

    /**
     * 进展
     * @param current 当前进度
     * @param total 总量
     */
    void onProgress(float current, float total);
}
