// Stand-in for FancyCoverFlow's at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter (this project's
// copy, which also shows a caption under each cover). Each item is the cover from getCoverFlowItem
// with the caption from getCaptionView below it. Covers are built afresh for every item (no
// reusable view is passed), since the app's covers are not of the type it would cast them to.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {
    /** Context for the item frames; the parent's context if not set. */
    public Context mContext;

    public abstract View getCaptionView(int position);

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item = new LinearLayout(mContext != null ? mContext : parent.getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View cover = getCoverFlowItem(position, null, item);
        if (cover != null) {
            item.addView(cover);
        }
        View caption = getCaptionView(position);
        if (caption != null) {
            item.addView(caption);
        }
        return item;
    }
}
