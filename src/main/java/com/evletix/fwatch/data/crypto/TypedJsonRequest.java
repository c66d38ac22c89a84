/*
 * JSON request whose result type is a runtime Type, so it can target generic types; its response
 * is parsed by a TypedJsonParser built from that type.
 */
package com.evletix.fwatch.data.crypto;

import com.litesuits.http.parser.DataParser;
import com.litesuits.http.request.JsonAbsRequest;

import java.lang.reflect.Type;

public final class TypedJsonRequest<T> extends JsonAbsRequest<T> {

	public TypedJsonRequest(String uri,Type type) {
		super(uri);
		setResultType(type);
	}
	@Override
	public final DataParser<T> createDataParser(){
		return new TypedJsonParser<T>(resultType);
	}

}
