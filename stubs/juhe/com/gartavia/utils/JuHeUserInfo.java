// Stands in for the JuHe aggregation host: only what JuHeSdkContainer_TorlaVia uses, plus setters a host fills it with.
package com.gartavia.utils;

public class JuHeUserInfo {
	private static final JuHeUserInfo instance = new JuHeUserInfo();
	private String channel_userid = "";

	public static JuHeUserInfo getInstance() {
		return instance;
	}

	public String getChannel_userid() {
		return channel_userid;
	}

	public void setChannel_userid(String channel_userid) {
		this.channel_userid = channel_userid;
	}
}
