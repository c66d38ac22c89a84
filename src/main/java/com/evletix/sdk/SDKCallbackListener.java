package com.evletix.sdk;

/**
 * SDK回调接口: what 为结果码, arg 为附带信息
 */
public interface SDKCallbackListener<T> {
	void callback(int what, T arg);
}
