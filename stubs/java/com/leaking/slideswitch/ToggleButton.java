// Stand-in for the slide switch widget com.leaking.slideswitch.ToggleButton (this project's copy adds
// setToggle, getToggleState, setEditMode and the two roll-backs). A tap flips it and tells the
// listener, unless edit mode is off. toggleOn/toggleOff/rollBackToggleWithLis also tell the
// listener; setToggleOn/setToggleOff/setToggle/rollBackToggle change the state silently.
package com.leaking.slideswitch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int ON_COLOR = Color.rgb(0x4E, 0xBA, 0x5A);
    private static final int OFF_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private boolean editable = true;
    /** Knob place, 0 = off (left) to 1 = on (right). */
    private float knob;
    private ValueAnimator animator;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    /**
     * Reads no custom XML attributes, unlike the library, which takes its colours, border width
     * and animate flag from them.
     */
    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editable) {
                    toggle();
                }
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public boolean getToggleState() {
        return toggleOn;
    }

    /** Whether a tap may flip the switch. */
    public void setEditMode(boolean editable) {
        this.editable = editable;
    }

    private void toggle() {
        setState(!toggleOn, true);
        notifyListener();
    }

    public void toggleOn() {
        setToggleOn();
        notifyListener();
    }

    public void toggleOff() {
        setToggleOff();
        notifyListener();
    }

    public void setToggleOn() {
        setToggleOn(true);
    }

    public void setToggleOn(boolean animate) {
        setState(true, animate);
    }

    public void setToggleOff() {
        setState(false, true);
    }

    public void setToggle(boolean on) {
        setState(on, false);
    }

    /** Undoes the last flip (e.g. when the change it asked for failed), silently. */
    public void rollBackToggle() {
        setState(!toggleOn, true);
    }

    /** Undoes the last flip and tells the listener of the restored state. */
    public void rollBackToggleWithLis() {
        rollBackToggle();
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    private void setState(boolean on, boolean animate) {
        toggleOn = on;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float end = on ? 1f : 0f;
        if (animate && isShown()) {
            animator = ValueAnimator.ofFloat(knob, end).setDuration(150);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    knob = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            knob = end;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(blend(OFF_COLOR, ON_COLOR, knob));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float inset = Math.max(1f, h / 15);
        float cx = r + (w - 2 * r) * knob;
        canvas.drawCircle(cx, r, r - inset, paint);
    }

    private static int blend(int from, int to, float f) {
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
