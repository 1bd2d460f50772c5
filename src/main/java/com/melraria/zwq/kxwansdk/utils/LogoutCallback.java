/*
 * Callback pair that tells the caller whether a logout succeeded or failed, with no detail given.
 */
package com.melraria.zwq.kxwansdk.utils;

/**
 * 功能：注销接口。
 */

public interface LogoutCallback {

    public void onSuccess();

    public void onFail();

}
