// Stands in for the lite-http library: an object sent as plain JSON text.
package com.litesuits.http.request.content;

import com.litesuits.http.data.Json;

public class JsonBody extends StringBody {

    public JsonBody(Object data) {
        super(Json.get().toJson(data), "application/json", "UTF-8");
    }
}
