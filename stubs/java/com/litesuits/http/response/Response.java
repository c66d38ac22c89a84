// Stands in for the lite-http library: what came back for a request.
package com.litesuits.http.response;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.request.AbstractRequest;

public interface Response<T> {

    NameValuePair[] getHeaders();

    HttpStatus getHttpStatus();

    boolean isConnectSuccess();

    void printInfo();

    <R extends AbstractRequest<T>> R getRequest();

    String toString();
}
