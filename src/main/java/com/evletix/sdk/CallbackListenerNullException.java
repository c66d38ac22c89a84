/*
 * Checked exception that carries only a message.
 */
package com.evletix.sdk;

/**
 * 未传回调接口
 */
public class CallbackListenerNullException extends Exception {
	public CallbackListenerNullException(String message) {
		super(message);
	}
}
