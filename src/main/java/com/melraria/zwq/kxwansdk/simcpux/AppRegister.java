/*
 * Broadcast receiver that accepts any broadcast delivered to it and does no work in onReceive.
 */
package com.melraria.zwq.kxwansdk.simcpux;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
