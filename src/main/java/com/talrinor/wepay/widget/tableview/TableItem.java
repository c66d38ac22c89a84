/*
 * Base table row: enabled and clickable, with release, clear and setChecked doing nothing until a
 * subclass overrides them.
 */
package com.talrinor.wepay.widget.tableview;

/**
 * CPTableView 的一行
 */
public class TableItem
{
	public boolean isEnabled()
	{
		return true;
	}

	public boolean isClickable()
	{
		return true;
	}

	/**
	 * 释放该行占用的资源
	 */
	public void release()
	{
	}

	/**
	 * 清除该行的状态
	 */
	public void clear()
	{
	}

	public void setChecked(boolean checked)
	{
	}
}
