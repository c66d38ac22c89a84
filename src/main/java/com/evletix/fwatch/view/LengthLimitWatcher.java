package com.evletix.fwatch.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * On each change, cuts the text to maxLength characters, then forwards the change to the
 * delegate (which may be null). For example, with maxLength 4, typing "abcde" leaves "abcd".
 */
public final class LengthLimitWatcher implements TextWatcher {

	private TextWatcher delegate;
	private EditText editText;
	private int maxLength;

	public LengthLimitWatcher(EditText editText, TextWatcher delegate,
			int maxLength) {
		this.delegate = delegate;
		this.editText = editText;
		this.maxLength = maxLength;
	}

	public final void afterTextChanged(final Editable s) {
		if (this.delegate != null)
			this.delegate.afterTextChanged(s);
	}

	public final void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		if (this.delegate != null)
			this.delegate.beforeTextChanged(s, start, count, after);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		String text = editText.getText().toString();
		if (text.length() > maxLength) {
			// setText calls onTextChanged again; the cut text is short enough, so that pass only
			// forwards.
			editText.setText(text.substring(0, maxLength));
			editText.setSelection(editText.getText().length());
			return;
		}
		if (this.delegate != null)
			this.delegate.onTextChanged(s, start, before, count);
	}
}
