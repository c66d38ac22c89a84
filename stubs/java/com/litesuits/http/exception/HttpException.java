// Stands in for the lite-http library: the failure passed to HttpListener.onFailure.
package com.litesuits.http.exception;

public abstract class HttpException extends Exception {

    protected HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
