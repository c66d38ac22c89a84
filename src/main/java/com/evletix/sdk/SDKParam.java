package com.evletix.sdk;

/**
 * SDK初始化参数 (目前没有参数, 调用者传 null)
 */
public class SDKParam {
}
