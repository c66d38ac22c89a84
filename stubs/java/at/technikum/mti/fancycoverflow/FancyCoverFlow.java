// Stand-in for FancyCoverFlow (at.technikum.mti.fancycoverflow.FancyCoverFlow, this project's copy
// with setSelectedPosition/setMaxPosition): a Gallery whose items shrink and fade with their
// distance from the centre (full effect at actionDistance, by default half the width). The item
// at the selected position is always drawn whole; setMaxPosition bounds that position.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {
    private static final float UNSELECTED_SCALE = 0.75f;
    private static final float UNSELECTED_ALPHA = 0.6f;

    private int actionDistance = Integer.MAX_VALUE;
    private int selectedPosition = INVALID_POSITION;
    private int maxPosition = Integer.MAX_VALUE;

    public FancyCoverFlow(Context context) {
        this(context, null);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public void setActionDistance(int actionDistance) {
        this.actionDistance = actionDistance;
        invalidate();
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
        if (selectedPosition > maxPosition) {
            setSelectedPosition(maxPosition);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = Math.max(0, Math.min(maxPosition, position));
        invalidate();
    }

    /**
     * Only scale and alpha change with distance here, and any child view gets the transformation.
     * The library's FancyCoverFlow also rotates and desaturates unselected items, and it does this
     * through its own item wrappers.
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int distance = actionDistance == Integer.MAX_VALUE ? Math.max(1, getWidth() / 2) : Math.max(1, actionDistance);
        int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int childCenter = child.getLeft() + child.getWidth() / 2;
        float effect = Math.min(1f, Math.abs(childCenter - center) / (float) distance);
        if (getPositionForView(child) == selectedPosition) {
            effect = 0f;
        }
        float scale = 1f - (1f - UNSELECTED_SCALE) * effect;
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - UNSELECTED_ALPHA) * effect);
        float cx = child.getWidth() / 2f;
        float cy = child.getHeight() / 2f;
        t.getMatrix().setScale(scale, scale, cx, cy);
        return true;
    }
}
