/*
 * Reports whether a list holds nothing, treating null as empty.
 */
package com.talrinor.wepay.common;

import java.util.List;

public final class ListUtils
{
	public static boolean isEmpty(List<?> list)
	{
		return list == null || list.isEmpty();
	}
}
