/*
 * Shows a vertical table of rows built from TableItem objects. Items are first queued with
 * addItem, and rebuild then turns each item into a row view. Each row is either the item's own
 * view (a ViewItem) or an inflated basic layout. rebuild wraps that row in a shell layout and
 * hands the shell to bindItem, which fills in text, image and selection state and attaches a click
 * listener. Nothing changes on screen until rebuild is called, and reset only changes item state.
 */
package com.talrinor.wepay.widget.tableview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrinor.wepay.R;
import com.talrinor.wepay.widget.image.CPImageView;

import java.util.ArrayList;
import java.util.List;

public class CPTableView extends LinearLayout {

    /**
     * Counts the shells added during the current rebuild. It is reset to zero at the start of each
     * rebuild, so after a multi-item rebuild it equals the item count.
     */
    private int position = 0;
    private LinearLayout container;
    private List<TableItem> items;

    /**
     * Stored by setItemClickListener; package-private, so other classes in this package can read
     * it.
     */
    ItemClickListener itemClickListener;

    private LayoutInflater inflater;

    public CPTableView(Context context) {
        super(context);
        init(context);
    }

    public CPTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        items = new ArrayList<TableItem>();
        // The inflater is kept because rebuild inflates new rows and shells on every call.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, LayoutInflater.inflate returns the root it was given, so
        // container is this table view itself and the layout's contents become its children.
        container = (LinearLayout) inflater.inflate(
                R.layout.wepay_tableview_container, this, true);
    }

    // 绑定数据
    private void bindItem(View convertView, TableItem item) {
        // convertView is the shell built by rebuild. The ids looked up below belong to the child
        // row already added inside it, so the child must be added to the shell before this call.
        if (convertView == null) {
            throw new NullPointerException("tableview item view is null");
        }
        convertView.setEnabled(item.isEnabled());
        convertView.setClickable(item.isClickable());
        if (item instanceof TextItem) {
            TextItem textItem = (TextItem) item;
            // The image is made visible when a URL or a non-zero resource id is present. Otherwise
            // its visibility is left as the inflated layout sets it.
            if (!TextUtils.isEmpty(textItem.imageUrl) || textItem.imageResId != 0) {
                ((CPImageView) convertView.findViewById(R.id.image)).setImageUrl(textItem.imageUrl, textItem.imageResId);
                ((CPImageView) convertView.findViewById(R.id.image)).setVisibility(View.VISIBLE);
            }

            // Unlike image and content, the subtitle is switched both ways, so an empty subtitle
            // is always GONE.
            if (!TextUtils.isEmpty(textItem.subtitle)) {
                ((TextView) convertView.findViewById(R.id.subtitle)).setText(textItem.subtitle);
                ((TextView) convertView.findViewById(R.id.subtitle)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) convertView.findViewById(R.id.subtitle)).setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(textItem.title);

            if (!TextUtils.isEmpty(textItem.content)) {
                TextView tagView = (TextView) convertView
                        .findViewById(R.id.content);
                tagView.setText(textItem.content);
                tagView.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE keeps the check mark's space, so selected and unselected
            // rows keep the same width.
            ImageView mCheckBox = (ImageView) convertView.findViewById(R.id.img_selected);
            if (textItem.selected) {
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.INVISIBLE);
            }
        }

        convertView.setClickable(item.isClickable());
        // Only clickable items get a listener; a non-clickable row keeps no handler set here.
        if (item.isClickable()) {
            convertView.setOnClickListener(new TableItemClickListener(this, item));
        }
    }

    public final TableItem getItem(int paramInt) {
        // Valid indexes are 0 to size-1; anything else throws a NullPointerException carrying a
        // message, not an IndexOutOfBoundsException.
        if ((paramInt >= this.items.size()) || (paramInt < 0)) {
            throw new NullPointerException("array out index");
        }
        return this.items.get(paramInt);
    }

    public final void rebuild() {
        position = 0;
        container.removeAllViews();

        int size = items.size();
        // Two or more items use the shell with a divider line; exactly one uses the plain shell;
        // zero items leave the table empty after removeAllViews.
        if (size > 1) {
            for (final TableItem item : items) {
                ViewGroup shell = null;
                final View child;
                if (item instanceof ViewItem) {
                    child = ((ViewItem) item).view;
                } else {
                    child = inflater.inflate(
                            R.layout.wepay_tableview_basic_item, container,
                            false);
                }
                // The inner row is made non-clickable and non-focusable so touches and focus go to
                // the shell, which bindItem makes clickable.
                child.setClickable(false);
                child.setFocusable(false);
                child.setFocusableInTouchMode(false);

                // A ViewItem's view may still sit in a shell from an earlier rebuild, and
                // ViewGroup.addView throws IllegalStateException for a child that already has a
                // parent.
                final ViewGroup tempParent = (ViewGroup) child.getParent();
                if (null != tempParent) {
                    tempParent.removeView(child);
                }

                // Inside this loop position runs from 0 to size-1, so the condition holds for
                // every item and a shell is inflated each time.
                if (position < size) {
                    shell = (ViewGroup) inflater.inflate(
                            R.layout.wepay_tableview_item_shell_withline,
                            container, false);
                }

                shell.addView(child, 0);
                container.addView(shell);
                // Binding happens after the child is inside the shell, so the findViewById calls
                // in bindItem can reach the child's views.
                bindItem(shell, item);
                position++;
            }
        } else if (size == 1) {
            final TableItem item = items.get(0);
            View child;
            if (item instanceof ViewItem) {
                child = ((ViewItem) item).view;
            } else {
                child = inflater.inflate(R.layout.wepay_tableview_basic_item, container, false);
            }
            if (child != null) {
                child.setClickable(false);
                child.setFocusable(false);
                child.setFocusableInTouchMode(false);
                ViewGroup shell = (ViewGroup) inflater.inflate(R.layout.wepay_tableview_item_shell, container, false);
                final ViewGroup tempParent = (ViewGroup) child.getParent();
                if (null != tempParent) {
                    tempParent.removeView(child);
                }

                shell.addView(child, 0);
                bindItem(shell, item);
                container.addView(shell);
            }
        }
    }

    /**
     * Accepts only TextItems and does not redraw; the caller must call rebuild to show the new
     * row.
     */
    public final void addItem(TextItem item) {
        this.items.add(item);
    }

    /**
     * Changes only the items' state; the rows on screen keep their old look until rebuild runs.
     */
    public final void reset() {
        for (final TableItem item : this.items) {
            item.release();
            item.clear();
            item.setChecked(false);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Overrides View.getRootView to return container, which is this table view, rather than the
     * top view of the window.
     */
    @Override
    public ViewGroup getRootView() {
        return container;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        public void onItemClick(int position);
    }

}
