// Stands in for the lite-http library: a request body with its content type.
package com.litesuits.http.request.content;

import java.io.IOException;

public abstract class HttpBody {
    public String contentType;

    public abstract byte[] getBytes() throws IOException;
}
