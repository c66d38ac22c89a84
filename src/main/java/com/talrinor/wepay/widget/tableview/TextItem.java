/*
 * Text row; setChecked overrides the base no-op by storing the state in selected.
 */
package com.talrinor.wepay.widget.tableview;

/**
 * 文字行: 图片 (网络地址或资源)、标题、副标题、右侧内容和选中标记
 */
public class TextItem extends TableItem
{
	public String imageUrl;
	public int imageResId;
	public String title;
	public String subtitle;
	public String content;
	public boolean selected;

	@Override
	public void setChecked(boolean checked)
	{
		selected = checked;
	}
}
