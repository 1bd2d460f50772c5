/*
 * A Dialog with the given theme whose content view is set to the given layout resource at
 * construction.
 */
package com.melraria.zwq.kxwansdk.ball;

import android.app.Dialog;
import android.content.Context;

/**
 * 按给定主题显示给定布局的对话框。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int themeResId, int layoutResId) {
		super(context, themeResId);
		setContentView(layoutResId);
	}
}
