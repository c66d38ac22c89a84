// Stands in for the lite-http library: the body text is the result.
package com.litesuits.http.parser.impl;

import com.litesuits.http.parser.DataParser;

public class StringParser extends DataParser<String> {

    @Override
    public String parse(String body) {
        rawString = body;
        return body;
    }
}
