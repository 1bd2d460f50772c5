/*
 * Shows a short toast from any thread, choosing where to show it by whether the calling thread has
 * a Looper.
 */
package com.melraria.zwq.kxwansdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 功能：短提示。没有Looper的子线程交给主线程显示。
 */
public class ToastUtils {
    public static void showToast(final Context context, final String text) {
        // A thread that has prepared a Looper, such as the account worker, shows the toast itself;
        // other threads post it to the main looper.
        if (Looper.myLooper() != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
