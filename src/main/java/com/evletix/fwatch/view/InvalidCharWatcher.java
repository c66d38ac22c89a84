/*
 * Wraps another TextWatcher and undoes any multi-character insertion into the EditText that
 * contains a character outside the allowed set. beforeTextChanged takes a snapshot of the text,
 * and onTextChanged checks the inserted span and restores the snapshot if the span fails. The
 * restoring flag makes the callbacks fired by that setText skip both the snapshot and the check.
 */
package com.evletix.fwatch.view;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class InvalidCharWatcher implements TextWatcher {

	private TextWatcher delegate;
	/**
	 * True from the restoring setText until the onTextChanged it triggers, which clears it.
	 */
	private boolean restoring;
	private String previousText;
	private EditText editText;

	public InvalidCharWatcher(EditText editText, TextWatcher delegate) {
		this.delegate = delegate;
		this.editText = editText;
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

		// Skipped during a restore, so the snapshot stays the text from before the rejected
		// insert.
		if (!this.restoring)
			this.previousText = s.toString();

		if (this.delegate != null)
			this.delegate.beforeTextChanged(s, start, count, after);
	}

	/**
	 * @see TextWatcher#onTextChanged(CharSequence, int, int, int)
	 */
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {

		if (!this.restoring) {

			final int replaced = count - before;
			// Only edits that lengthen the text by two or more characters are checked, such as a
			// paste. Typing one character, or replacing 3 characters with 4 (a difference of 1),
			// passes unchecked.
			if (replaced >= 2) {

				final int lastIndex = start + count;
				final String ss = s.subSequence(start, lastIndex)
						.toString();

				// restore the previous text when the inserted text holds a character outside the allowed set
				boolean valid = true;
				// A surrogate passes only as part of a high-low pair inside the inserted span. A
				// lone half, or a pair cut at the span's edge, makes the span invalid.
				for (int i = 0, size = ss.length(); i < size; i++) {

					final char c = ss.charAt(i);
					// control characters
					if (c == 0x00
							|| c == 0x09
							|| c == 0x0A
							|| c == 0x0D
							// below the surrogate range
							|| (c >= ' '	//0x20
									&& c <= '\uD7FF'
							)
							// above the surrogate range
							|| (c >= '\uE000' && c <= '\uFFFD')
							// supplementary planes
							|| (Character.isHighSurrogate(c) && i + 1 < size
									&& Character.isLowSurrogate(ss.charAt(i + 1)))
							|| (Character.isLowSurrogate(c) && i > 0
									&& Character.isHighSurrogate(ss.charAt(i - 1)))
							) {
					} else
						valid = false;
				}

				if (!valid) {

					this.restoring = true;
					// This setText runs this watcher again; restoring makes that nested
					// onTextChanged only clear the flag. The cursor is then moved to the end of
					// the restored text.
					this.editText.setText(this.previousText);

					final Editable editable = this.editText.getText();
					if (editable instanceof Spannable) {

						final Spannable spann = (Spannable) editable;
						Selection.setSelection(spann, editable.length());
					}
				}
			}

		} else
			this.restoring = false;

		// Even after a restore, the delegate gets the original s and span, in addition to the
		// nested callbacks that setText produced.
		if (this.delegate != null)
			this.delegate.onTextChanged(s, start, before, count);
	}

}
