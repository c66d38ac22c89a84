// Stands in for the lite-http library: a request whose body text is parsed from JSON into resultType.
package com.litesuits.http.request;

import com.litesuits.http.parser.DataParser;
import com.litesuits.http.parser.impl.JsonParser;

import java.lang.reflect.Type;

public abstract class JsonAbsRequest<T> extends AbstractRequest<T> {
    protected Type resultType;

    protected JsonAbsRequest(String uri) {
        super(uri);
    }

    @SuppressWarnings("unchecked")
    public <R extends JsonAbsRequest<T>> R setResultType(Type resultType) {
        this.resultType = resultType;
        return (R) this;
    }

    @Override
    public DataParser<T> createDataParser() {
        return new JsonParser<T>(resultType);
    }
}
