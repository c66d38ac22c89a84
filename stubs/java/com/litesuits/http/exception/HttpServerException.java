// Stands in for the lite-http library: the server answered with an error status.
package com.litesuits.http.exception;

import com.litesuits.http.data.HttpStatus;

public class HttpServerException extends HttpException {

    public HttpServerException(HttpStatus status) {
        super("server error: " + status, null);
    }
}
