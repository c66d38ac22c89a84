/*
 * Wraps another TextWatcher and removes from the EditText every character outside the classes
 * chosen by filterFlags, then forwards each callback to the delegate. onTextChanged builds a
 * negated character class from the flag bits and rewrites the field when anything was removed. In
 * that case the delegate is given the cleaned text instead of the original change.
 */
package com.evletix.fwatch.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

public final class InputFilterWatcher implements TextWatcher {

	private TextWatcher delegate;
	private EditText editText;
	/**
	 * Bits combine; for example, 3 keeps digits and Latin letters, so "a1 b!" becomes "a1b".
	 */
	private int filterFlags;

	public InputFilterWatcher(EditText editText, TextWatcher delegate,
			int filterFlags) {
		this.delegate = delegate;
		this.editText = editText;
		this.filterFlags = filterFlags;
	}

	/**
	 * @see TextWatcher#afterTextChanged(Editable)
	 */
	public final void afterTextChanged(final Editable s) {
		if (this.delegate != null)
			this.delegate.afterTextChanged(s);
	}

	/**
	 * @see TextWatcher#beforeTextChanged(CharSequence, int, int, int)
	 */
	public final void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {

		if (this.delegate != null)
			this.delegate.beforeTextChanged(s, start, count, after);
	}

	/**
	 * @see TextWatcher#onTextChanged(CharSequence, int, int, int)
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {

		boolean b = false;

		String text = editText.getText().toString();

		// removes every character not allowed by the flags
		StringBuffer regex = new StringBuffer();
		regex.append("[^");
		// digits
		if ((filterFlags & 1) > 0)
			regex.append("0-9");
		// latin letters
		if ((filterFlags & 2) > 0)
			regex.append("a-zA-Z");
		// symbols
		if ((filterFlags & 4) > 0)
			regex.append("@!#%^&~_\\-\\.");
		// CJK ideographs
		if ((filterFlags & 8) > 0)
			regex.append("\u4e00-\u9fa5");
		// trim also removes leading and trailing whitespace, even where the chosen classes would
		// allow it.
		String str = Pattern.compile(regex.append("]").toString())
				.matcher(text).replaceAll("").trim();

		if (!text.equals(str)) {
			// setText calls this watcher again, but that pass finds nothing left to remove, so the
			// nesting stops after one level.
			editText.setText(str);
			editText.setSelection(editText.getText().length());
			b = true;
		}

		// After a rewrite the delegate sees the whole cleaned text, with start at its end and zero
		// for before and count.
		if (b) {
			s = this.editText.getText().toString();
			start = s.length();
			before = 0;
			count = 0;
		}

		if (this.delegate != null)
			this.delegate.onTextChanged(s, start, before, count);
	}
}
