/*
 * Generic result callback: onSuccess receives the typed response, and onFailure receives an error
 * message.
 */
package com.evletix.fwatch.app;

public interface ResultListener<T> {
    void onSuccess(T rspMsg);
    void onFailure(String errorMsg);
}
