// Stands in for the lite-http library: a JSON request with its result type.
package com.litesuits.http.request;

import java.lang.reflect.Type;

public class JsonRequest<T> extends JsonAbsRequest<T> {

    public JsonRequest(String uri, Type resultType) {
        super(uri);
        this.resultType = resultType;
    }
}
