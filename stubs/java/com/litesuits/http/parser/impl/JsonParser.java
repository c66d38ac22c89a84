// Stands in for the lite-http library: the body text, passed through translateString, parsed from JSON.
package com.litesuits.http.parser.impl;

import com.litesuits.http.data.Json;
import com.litesuits.http.parser.DataParser;

import java.lang.reflect.Type;

public class JsonParser<T> extends DataParser<T> {
    protected Type claxx;

    public JsonParser(Type claxx) {
        this.claxx = claxx;
    }

    @Override
    public T parse(String body) {
        rawString = translateString(body);
        return Json.get().toObject(rawString, claxx);
    }

    protected String translateString(String s) {
        return s;
    }
}
