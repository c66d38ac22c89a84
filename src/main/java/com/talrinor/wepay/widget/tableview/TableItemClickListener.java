/*
 * Reports a tapped row by its position: scans the table for this same item instance and calls the
 * listener with the first match.
 */
package com.talrinor.wepay.widget.tableview;

import android.view.View;

/**
 * 行点击: 以该行在表中的位置通知 CPTableView 的 ItemClickListener
 */
final class TableItemClickListener implements View.OnClickListener
{
	private final CPTableView table;
	private final TableItem item;

	TableItemClickListener(CPTableView table, TableItem item)
	{
		this.table = table;
		this.item = item;
	}

	@Override
	public void onClick(View v)
	{
		if (table.itemClickListener == null)
			return;
		// If the item is no longer in the table, no call is made.
		for (int i = 0; i < table.getItemCount(); i++)
		{
			if (table.getItem(i) == item)
			{
				table.itemClickListener.onItemClick(i);
				return;
			}
		}
	}
}
