package com.melraria.zwq.kxwansdk.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 功能：短提示。
 */
public class ToastUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
