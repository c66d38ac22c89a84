/*
 * JSON parser whose input text is decrypted before the inherited JSON step parses it.
 */
package com.evletix.fwatch.data.crypto;

import com.litesuits.http.parser.impl.JsonParser;
import com.evletix.fwatch.session.UserManager;

import java.lang.reflect.Type;

/**
 * 会话接口的应答是用 userNote 加密的十六进制文本：先解密再按 JSON 解析。
 */
public class TypedJsonParser<T> extends JsonParser<T> {

    public TypedJsonParser(Type type) {
        super(type);
    }

    @Override
    protected String translateString(String s) {
        // Decrypts with whatever userNote the session holds at that moment, so userNote must be
        // set before a reply arrives. The trim then strips surrounding whitespace and control
        // characters.
        return AesUtil.decrypt(UserManager.getInstance().userNote, s).trim();
    }
}
