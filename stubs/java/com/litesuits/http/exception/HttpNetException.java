// Stands in for the lite-http library: the connection failed or broke off.
package com.litesuits.http.exception;

public class HttpNetException extends HttpException {

    public HttpNetException(Throwable cause) {
        super("network error: " + cause, cause);
    }
}
