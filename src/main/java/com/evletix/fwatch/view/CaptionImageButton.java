/*
 * Draws an optional caption centred over the image button's normal rendering. setText stores the
 * string and invalidates the view, and each onDraw pass paints it on top of what ImageButton drew.
 */
package com.evletix.fwatch.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.DisplayUtils;

public class CaptionImageButton extends ImageButton {
  /**
   * Null means no caption; onDraw checks it on every pass and then draws only the image.
   */
  private String text = null;


  public CaptionImageButton(Context context) {
    super(context);
  }

  public CaptionImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CaptionImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CaptionImageButton(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public String getText() {
    return text;
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The paint is rebuilt on each draw, with a 10 dp size converted to pixels through the
    // application context. Left alignment makes the x given to drawText the text's left edge.
    Paint textPaint = new Paint();
    textPaint.setTextSize(DisplayUtils.dpToPx(
        FWApplication.getAppContext(), 10.0F));
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setColor(getResources().getColor(R.color.titlebg));

    if (text != null) {
      Rect bounds = new Rect();
      textPaint.getTextBounds(text, 0, text.length(), bounds);
      Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
      int baseline = fontMetrics.top;
      int bottom = fontMetrics.bottom;

      int viewHeight = getMeasuredHeight();
      int viewWidth = getMeasuredWidth();


      // Vertical centring of the font box, where top is negative and bottom is positive. For
      // example, height 100, top -30 and bottom 8 give (100-8-30)/2+30 = 61 as the baseline, so
      // the box spans 31 to 69.
      int baseline2 = (viewHeight - bottom + baseline) / 2 - baseline;
      // Horizontal centring uses the ink width from getTextBounds, with both halves found by
      // integer division.
      canvas.drawText(text, viewWidth / 2 - bounds.width() / 2, baseline2, textPaint);
    }
  }

  private int color;

  public void setColor(int color) {
    this.color = color;
  }

  public void setText(String text) {
    this.text = text;
    // Needed so a new caption appears without waiting for some other redraw.
    invalidate();
  }

}
