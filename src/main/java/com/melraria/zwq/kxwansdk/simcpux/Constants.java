/*
 * Holds the login broadcast action that init fills in and KxwVisitorLoginActivity sends on.
 */
package com.melraria.zwq.kxwansdk.simcpux;

public class Constants {
	/**
	 * 登录结果广播的action：标签加游戏id，初始化成功时设置。
	 */
	public static String CHANNEL = "";
}
