/*
 * Returns the given string with WepayHelper.prefix in front.
 */
package com.talrinor.wepay.util;

import com.talrinor.wepay.core.WepayHelper;

public final class PrefixUtils
{
    public static String withPrefix(String s)
    {
        return (new StringBuilder(String.valueOf(WepayHelper.prefix))).append(s).toString();
    }
}
