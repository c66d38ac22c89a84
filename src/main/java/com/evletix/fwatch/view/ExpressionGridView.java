/*
 * Shows an enlarged animated preview of an expression cell in a popup while the user long-presses
 * and drags across the grid. The long-click listener sets the long-press flag and opens the first
 * preview. onTouchEvent then tracks the finger through getPositionAt, moving the pressed highlight
 * and the popup from cell to cell, and closes them on up, on cancel, or when the view is hidden.
 * pressedIndex, longPressed and popupWindow form the shared state. The listener is called on every
 * show and dismissal, so it has to be set through setShowExpressionPreview first.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatContact;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public final class ExpressionGridView extends GridView {

	/**
	 * Child index of the cell under the finger, or -1 when there is none.
	 */
	private int pressedIndex = -1;
	/**
	 * While true, move events drive the preview and the base class does not see up, move or cancel
	 * events.
	 */
	private boolean longPressed = false;
	private Context context = null;
	private PopupWindow popupWindow = null;
	/**
	 * Indexed by child index in showPreview. That index matches the item position because
	 * onMeasure lets every row be laid out.
	 */
	private List<ChatContact> imgs = null;

	private ExpressionPreviewListener listener = null;

	public static interface ExpressionPreviewListener {
		public void onPreviewShown();

		public void onPreviewDismissed();
	}

	public ExpressionGridView(final Context context,
			final List<ChatContact> imgs) {
		super(context);
		this.context = context;
		this.imgs = imgs;
		this.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int index, long position) {
				ExpressionGridView.this.pressedIndex = index;
				ExpressionGridView.this.longPressed = true;
				ExpressionGridView.this.showPreview(
						view.findViewById(R.id.iv_face),
						ExpressionGridView.this.pressedIndex);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	/**
	 * Hit-tests the point against each child's iv_face image in window coordinates. It returns the
	 * first child whose image strictly contains the point, or -1, so a touch on cell padding
	 * counts as no cell.
	 */
	private int getPositionAt(float xOff, float yOff) {

		int index = -1;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {

			View v = this.getChildAt(i);
			View imageView = v.findViewById(R.id.iv_face);

			int[] locs = new int[2];
			imageView.getLocationInWindow(locs);
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			// Event coordinates are relative to this grid, so adding the grid's window origin puts
			// them in the same space as locs.
			int[] glocs = new int[2];
			this.getLocationInWindow(glocs);
			int x = (int) (glocs[0] + xOff);// 触屏的X坐标
			int y = (int) (glocs[1] + yOff);// 触屏的Y坐标

			if (y > locs[1] && x > locs[0] && x < (locs[0] + width)
					&& y < (locs[1] + height)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Clears the press state and any popup, then notifies the listener even when no preview was
	 * open.
	 */
	private void dismissPreview() {
		this.pressedIndex = -1;
		this.longPressed = false;
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
			this.popupWindow = null;
		}
		this.listener.onPreviewDismissed();
	}

	private void showPreview(View driView, int wIndex) {

		ChatContact contact = this.imgs.get(wIndex);

		int[] locs = new int[2];
		driView.getLocationInWindow(locs);
		View root = LayoutInflater.from(this.context).inflate(
				R.layout.layout_gif_preview, null);
		GifImageView gifImageView = (GifImageView) root
				.findViewById(R.id.gv_gif);
		// built-in expressions have an animated drawable named after them with a "_g" suffix
		int gifId;
		// Built-in expressions use a drawable named name + "_g". Other items, or a missing
		// drawable (id 0), fall back to decoding the file named name.
		if (contact.type == 0 && contact.name != null) {
			gifId = contact.context.getResources().getIdentifier(
					contact.name + "_g", "drawable",
					contact.context.getPackageName());
		} else
			gifId = 0;
		if (gifId > 0) {
			gifImageView.setImageResource(gifId);
		} else
			gifImageView.setImageBitmap(BitmapFactory.decodeFile(contact.name));

		int width = (int) this.context.getResources().getDimension(
				R.dimen.gif_preview_win);

		this.popupWindow = new PopupWindow(root, width, width);
		this.popupWindow.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.express_preview));
		// Centred over the cell and placed just above it. For example, a cell at x=100 with width
		// 60 and a 120-pixel popup gives x = 100+(60-120)/2 = 70 and y = cell top - 120.
		this.popupWindow.showAtLocation(driView, Gravity.NO_GRAVITY, locs[0]
				+ (driView.getWidth() - width) / 2, locs[1] - width);

		this.listener.onPreviewShown();
	}

	/**
	 * The window origin is added to the point and then compared against itself, so this reduces to
	 * 0 < x < width and 0 < y < height in view coordinates.
	 */
	private boolean isPointInside(float r, float t) {
		int[] p = new int[2];
		this.getLocationInWindow(p);
		int w = this.getWidth();
		int h = this.getHeight();
		int l = (int) (p[0] + r);// 触屏的X坐标
		int k = (int) (p[1] + t);// 触屏的Y坐标
		return (k > p[1] && l > p[0] && l < (p[0] + w) && k < (p[1] + h));

	}

	public ExpressionPreviewListener getShowExpressionPreview() {
		return this.listener;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A very large AT_MOST height that still fits the size bits of a measure spec. It lets the
		// grid grow to show all rows, so every child exists for getPositionAt and getChildAt.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Decides whether GridView's own handling also runs; it stays true unless a long press is
		// in progress.
		boolean r = true;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			// 获取动作相关信息
			this.pressedIndex = this.getPositionAt(ev.getX(), ev.getY());
			// The highlight is set by hand because the cell is found by this class's own hit test.
			if (this.pressedIndex >= 0) {
				this.getChildAt(this.pressedIndex).setPressed(true);
			}

			break;
		}

		// The release is hidden from GridView after a long press. dismissPreview then resets
		// longPressed and notifies the listener.
		case MotionEvent.ACTION_UP: {

			// 获取动作相关信息
			r = !this.longPressed;

			// 关闭旧窗体
			if (this.pressedIndex >= 0) {
				this.getChildAt(this.pressedIndex).setPressed(false);
			}
			this.dismissPreview();

			break;
		}

		case MotionEvent.ACTION_MOVE:

			// 添加移动到下一位置
			Log.i("onTouchEvent", "move");
			// Marks the move as preview dragging, in which case the method returns false and
			// GridView never receives it.
			boolean winashow = false;
			if (this.longPressed) {

				// 获取依然在View里的移动的位置索引
				int ret_vii = this.getPositionAt(ev.getX(), ev.getY());
				// The finger is over no cell image. The listener is notified here only while the
				// finger is still over the grid; outside the grid, the check after this branch
				// notifies it instead.
				if (ret_vii < 0) {

					// 取消按下状态
					if (this.pressedIndex >= 0) {
						this.getChildAt(this.pressedIndex).setPressed(false);
					}
					this.pressedIndex = -1;
					// 关闭旧窗体
					if (this.popupWindow != null) {
						this.popupWindow.dismiss();
						this.popupWindow = null;
						if (this.isPointInside(ev.getX(), ev.getY())) {
							this.listener.onPreviewDismissed();
						}
					}

				} else if (ret_vii != this.pressedIndex) {

					// 关闭旧窗体
					if (this.popupWindow != null) {
						// The finger reached a different cell, so the old popup is closed before
						// one opens for ret_vii. Staying on the same cell changes nothing.
						this.popupWindow.dismiss();
						this.popupWindow = null;
					}

					// 取消按下状态
					if (this.pressedIndex >= 0) {
						this.getChildAt(this.pressedIndex).setPressed(false);
					}
					this.pressedIndex = ret_vii;
					// 把按下状态给下个View
					this.getChildAt(ret_vii).setPressed(true);
					this.showPreview(this.getChildAt(ret_vii), ret_vii);
				}

				// Runs on every move outside the grid during a long press, whether or not a popup
				// is open.
				if (!this.isPointInside(ev.getX(), ev.getY())) {
					this.listener.onPreviewDismissed();
				}

				winashow = true;
			}

			if (winashow) {
				return false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:

			// Unlike up, this resets longPressed here and notifies the listener only when a popup
			// was actually closed.
			r = !this.longPressed;
			this.longPressed = false;

			// 关闭旧窗体
			if (this.pressedIndex >= 0) {
				this.getChildAt(this.pressedIndex).setPressed(false);
			}
			this.pressedIndex = -1;
			if (this.popupWindow != null) {
				this.popupWindow.dismiss();
				this.popupWindow = null;

				this.listener.onPreviewDismissed();
			}

			break;

		default:
			break;
		}

		if (r)
			return super.onTouchEvent(ev);

		return false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Hiding the grid in the middle of a gesture closes the preview and resets the press
		// state.
		if (visibility != View.VISIBLE)
			this.dismissPreview();
	}

	public void setShowExpressionPreview(ExpressionPreviewListener listener) {
		this.listener = listener;
	}
}
