// Stands in for the lite-http library: turns the body text of a response into the result.
package com.litesuits.http.parser;

public abstract class DataParser<T> {
    protected String rawString;

    public abstract T parse(String body) throws Exception;

    public String getRawString() {
        return rawString;
    }
}
