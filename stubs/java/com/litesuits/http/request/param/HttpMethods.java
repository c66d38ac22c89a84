// Stands in for the lite-http library: the HTTP methods.
package com.litesuits.http.request.param;

public enum HttpMethods {
    Get,
    Post
}
