/*
 * Row that carries its own ready-made view instead of text fields.
 */
package com.talrinor.wepay.widget.tableview;

import android.view.View;

/**
 * 直接给出视图的行
 */
public class ViewItem extends TableItem
{
	public View view;
}
