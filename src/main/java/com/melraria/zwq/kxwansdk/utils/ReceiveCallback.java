/*
 * Callback pair for a claim request, which passes a data string on success and on failure.
 */
package com.melraria.zwq.kxwansdk.utils;

/**
 * 功能：领取接口。
 */

public interface ReceiveCallback {

    public void onSuccess(String data);

    public void onFail(String data);

}
