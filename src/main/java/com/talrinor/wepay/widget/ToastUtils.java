package com.talrinor.wepay.widget;

import android.widget.Toast;

import com.talrinor.wepay.core.WepayHelper;

public final class ToastUtils
{
	/**
	 * 生成一个短时 Toast (调用者 show)
	 */
	public static Toast makeToast(String text)
	{
		return Toast.makeText(WepayHelper.sAppContext, text, Toast.LENGTH_SHORT);
	}
}
