// Stands in for the lite-http library: the JSON converter (Gson with default settings).
package com.litesuits.http.data;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public abstract class Json {
    private static final Json instance = new GsonImpl();

    public static Json get() {
        return instance;
    }

    public abstract String toJson(Object src);

    public abstract <T> T toObject(String json, Class<T> claxx);

    public abstract <T> T toObject(String json, Type type);

    private static final class GsonImpl extends Json {
        private final Gson gson = new Gson();

        @Override
        public String toJson(Object src) {
            return gson.toJson(src);
        }

        @Override
        public <T> T toObject(String json, Class<T> claxx) {
            return gson.fromJson(json, claxx);
        }

        @Override
        public <T> T toObject(String json, Type type) {
            return gson.fromJson(json, type);
        }
    }
}
