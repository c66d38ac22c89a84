// Stands in for the lite-http library: a request whose result is the body text.
package com.litesuits.http.request;

import com.litesuits.http.parser.DataParser;
import com.litesuits.http.parser.impl.StringParser;

public class StringRequest extends AbstractRequest<String> {

    public StringRequest(String uri) {
        super(uri);
    }

    @Override
    public DataParser<String> createDataParser() {
        return new StringParser();
    }
}
