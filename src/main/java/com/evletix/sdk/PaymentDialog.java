/*
 * LinearLayout built in code as a payment chooser: a bold title, item and amount text, a list with
 * one row per Paytype, and a cancel button. The caller supplies the list's item listener and the
 * button's click listener. Each row index equals Paytype.getType(), so a listener can map a
 * clicked position back to its payment type.
 */
package com.evletix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支付方式选择对话框的内容: 商品、金额、支付方式列表 (位置即 Paytype.getType()) 和取消按钮
 */
public class PaymentDialog extends LinearLayout {

	/**
	 * Payment methods; their declaration order fixes the order of rows in the list.
	 */
	public enum Paytype {
		ALIPAYTPE("支付宝支付"), WXINPAYTPE("微信支付");

		private final String label;

		Paytype(String label) {
			this.label = label;
		}

		/**
		 * 在支付方式列表中的位置
		 */
		public int getType() {
			// Uses the ordinal, so reordering the constants changes each type's row and value.
			return ordinal();
		}
	}

	public PaymentDialog(Context context, AlertDialog dialog, String payTip, String amount,
			AdapterView.OnItemClickListener onItemClickListener,
			OnClickListener onClickListener, int style) {
		super(context);
		setOrientation(VERTICAL);
		// The padding and the corner radius are raw pixels, not dp.
		setPadding(20, 20, 20, 20);
		GradientDrawable bg = new GradientDrawable();
		// The colour comes from CreditPayDialog.DIALOG_BG_COLOR; if that string does not parse,
		// Color.parseColor throws and the constructor fails.
		bg.setColor(Color.parseColor(CreditPayDialog.DIALOG_BG_COLOR));
		bg.setCornerRadius(10);
		setBackgroundDrawable(bg);

		TextView title = new TextView(context);
		title.setText("选择支付方式");
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setGravity(Gravity.CENTER);
		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView info = new TextView(context);
		// payTip and amount are shown as given, with the yuan unit appended after the amount.
		info.setText("商品：" + payTip + "\n金额：" + amount + "元");
		info.setTextColor(Color.BLACK);
		info.setPadding(10, 10, 10, 10);
		addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		String[] labels = new String[Paytype.values().length];
		for (Paytype type : Paytype.values()) {
			// Labels are placed by getType, so their order follows the enum ordinals.
			labels[type.getType()] = type.label;
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		// The caller's listener receives the row position, which matches Paytype.getType().
		list.setOnItemClickListener(onItemClickListener);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(onClickListener);
		addView(cancel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
