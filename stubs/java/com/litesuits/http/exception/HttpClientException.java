// Stands in for the lite-http library: the request could not be built or the answer not be parsed.
package com.litesuits.http.exception;

public class HttpClientException extends HttpException {

    public HttpClientException(Throwable cause) {
        super("client error: " + cause, cause);
    }
}
