package com.evletix.sdk;

/**
 * SdkHttpTask 的结果回调 (主线程)
 */
public interface SdkHttpListener {
	void onCancelled();

	/**
	 * response 为服务器返回的内容, 请求失败时为 null
	 */
	void onResponse(String response);
}
