// Stands in for the lite-http library: a text request body.
package com.litesuits.http.request.content;

import java.io.IOException;

public class StringBody extends HttpBody {
    public String string;
    public String charset;

    public StringBody(String string) {
        this(string, "text/plain", "UTF-8");
    }

    public StringBody(String string, String mimeType, String charset) {
        this.string = string;
        this.charset = charset;
        this.contentType = mimeType + "; charset=" + charset;
    }

    @Override
    public byte[] getBytes() throws IOException {
        return string.getBytes(charset);
    }

    @Override
    public String toString() {
        return "StringBody{string='" + string + "', charset='" + charset + "', contentType='" + contentType + "'}";
    }
}
