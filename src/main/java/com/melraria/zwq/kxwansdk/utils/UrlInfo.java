/*
 * Builds each server request path by adding a fixed suffix to the base prefix in wan, and returns
 * each path through its own getter. Instance fields are initialized in declaration order, so wan
 * is set before the path fields are built from it. Each path is therefore fixed at construction
 * from the value TrendsName.PREFIX had then. Reassigning wan later changes only wan and not the
 * stored paths. Some paths nest under others, such as phoneLogin/code and the gift routes.
 */
package com.melraria.zwq.kxwansdk.utils;

import java.io.Serializable;

/**
 * 请求路径
 * 
 */
public class UrlInfo implements Serializable {

	/**
	 * Fixed serialization version, so instances serialized earlier can still be read back after
	 * compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Base prefix shared by every path. It is public and mutable, but the path fields read it only
	 * during construction; for a prefix P, the login path is P + "/login".
	 */
	public String wan = TrendsName.PREFIX;

	// 游客登录
	private final String VISITORLOGINPATH = wan + "/visitorLogin";
	// 手机号登录
	private final String PHONELOGINPATH = wan + "/phoneLogin";
	// 获取验证码
	private final String CODEPATH = wan + "/code";
	// 手机号验证码登录
	private final String PHONELOGINCODEPATH = wan + "/phoneLogin/code";
	// 用户登录
	private final String LOGINPATH = wan + "/login";
	// 注册登录
	private final String SIGNLOGINPATH = wan + "/signLogin";
	// 注销登录
	private final String LOGINOUTPATH = wan + "/loginOut";
	// 找回密码
	private final String PASSWORDFINDPATH = wan + "/passwordFind";
	// 验证码校验
	private final String CODECHECKPATH = wan + "/codeCheck";
	// 重置密码
	private final String PASSWORDUPDATEPATH = wan + "/passwordFind/update";
	// 检验登录token
	private final String TOKENPATH = wan + "/token";
	// 上传角色信息
	private final String ROLEPATH = wan + "/role";
	// 订单验证
	private final String PAYPATH = wan + "/pay";
	// 用户信息
	private final String UINFOPATH = wan + "/uinfo";
	// 平台初始化接口
	private final String INITPATH = wan + "/init";
	// 用户注册
	private final String REGISTERPATH = wan + "/register";
	// 注册手机号绑定
	private final String BINDPHONEPATH = wan + "/bindPhone";

	// h5版本号
	private final String WEBPATH = wan + "/an/index?v=1.0.0";
	// 上传日志
	private final String CHECKPATH = wan + "/log/An";
	// 获取个人中心信息
	private final String ACCOUNTINFOPATH = wan + "/uinfoBtn";
	// 实名认证
	private final String REALNAMEPATH = wan + "/realName";
	// 邮箱绑定
	private final String BINDMAILPATH = wan + "/bindEmail";
	// 修改密码
	private final String RESTPWDPATH = wan + "/resetPassWord";
	// 纯用户名获取验证码
	private final String USERCODEPATH = wan + "/userCode";
	// 邮箱验证码验证
	private final String EMAILCODEPATH = wan + "/emailCode";
	// 游客登录获取手机号
	private final String VISITORPHONEPATH = wan + "/visitorPhone";
	// 已注册手机号登录
	private final String BINDPHONEAGAINPATH = wan + "/bindPhoneAgain";
	// 获取所有活动状态方式
	private final String ACTIVITYPATH = wan + "/activity";
	// 活动参与
	private final String ACTIVITYAUTHPATH = wan + "/activityAuth";
	// 礼包列表
	private final String GIFTLISTPATH = wan + "/gift";
	// 领取礼包
	private final String GIFTRECEIVEPATH = wan + "/gift/getGift";
	// 领取礼包记录
	private final String GIFTRECORDPATH = wan + "/gift/getGiftList";

	/**
	 * The list, claim and claim-record paths share the /gift base, and the last two sit under it
	 * as /gift/getGift and /gift/getGiftList.
	 */
	public String getGIFTLISTPATH() {
		return GIFTLISTPATH;
	}

	public String getGIFTRECEIVEPATH() {
		return GIFTRECEIVEPATH;
	}

	public String getGIFTRECORDPATH() {
		return GIFTRECORDPATH;
	}

	public String getACTIVITYAUTHPATH() {
		return ACTIVITYAUTHPATH;
	}

	public String getACTIVITYPATH() {
		return ACTIVITYPATH;
	}

	/**
	 * Unlike the other paths, this one already ends in a query string, so any further parameters
	 * must be joined with & and not ?.
	 */
	public String getWEBPATH() {
		return WEBPATH;
	}

	public String getEMAILCODEPATH() {
		return EMAILCODEPATH;
	}

	public String getVISITORPHONEPATH() {
		return VISITORPHONEPATH;
	}

	public String getBINDPHONEAGAINPATH() {
		return BINDPHONEAGAINPATH;
	}

	public String getREALNAMEPATH() {
		return REALNAMEPATH;
	}

	public String getBINDMAILPATH() {
		return BINDMAILPATH;
	}

	public String getRESTPWDPATH() {
		return RESTPWDPATH;
	}

	public String getUSERCODEPATH() {
		return USERCODEPATH;
	}

	public String getVISITORLOGINPATH() {
		return VISITORLOGINPATH;
	}

	public String getPHONELOGINPATH() {
		return PHONELOGINPATH;
	}

	public String getCODEPATH() {
		return CODEPATH;
	}

	/**
	 * Nested under the phone login path, so that whole path is its prefix.
	 */
	public String getPHONELOGINCODEPATH() {
		return PHONELOGINCODEPATH;
	}

	public String getLOGINPATH() {
		return LOGINPATH;
	}

	public String getSIGNLOGINPATH() {
		return SIGNLOGINPATH;
	}

	public String getLOGINOUTPATH() {
		return LOGINOUTPATH;
	}

	public String getPASSWORDFINDPATH() {
		return PASSWORDFINDPATH;
	}

	public String getCODECHECKPATH() {
		return CODECHECKPATH;
	}

	/**
	 * Nested under the password recovery path, with /update added to it.
	 */
	public String getPASSWORDUPDATEPATH() {
		return PASSWORDUPDATEPATH;
	}

	public String getTOKENPATH() {
		return TOKENPATH;
	}

	public String getROLEPATH() {
		return ROLEPATH;
	}

	public String getPAYPATH() {
		return PAYPATH;
	}

	public String getUINFOPATH() {
		return UINFOPATH;
	}

	public String getINITPATH() {
		return INITPATH;
	}

	public String getREGISTERPATH() {
		return REGISTERPATH;
	}

	public String getBINDPHONEPATH() {
		return BINDPHONEPATH;
	}

	/**
	 * Keep the mixed-case final segment as written, because URL paths can be case-sensitive.
	 */
	public String getCHECKPATH() {
		return CHECKPATH;
	}

	public String getACCOUNTINFOPATH() {
		return ACCOUNTINFOPATH;
	}

}
