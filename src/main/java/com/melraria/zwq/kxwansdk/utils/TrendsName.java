/*
 * Holds the server base address in one mutable static field; the tests point it at the local
 * server.
 */
package com.melraria.zwq.kxwansdk.utils;

/**
 * 服务器地址，启动时由门户返回的url设置。
 */
public class TrendsName {
    public static String PREFIX = "";
}
