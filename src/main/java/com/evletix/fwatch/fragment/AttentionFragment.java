/*
 * Shows a list of arrive/leave alert records for one watch user, whose id comes from the fragment
 * arguments under "watch_userid". The view is inflated once and cached in parentView. Records come
 * from RailDao.queryAttentions and sit in the attentions field, which the inner adapter reads on
 * every call. A refresh reassigns that field and calls notifyDataSetChanged, as onVisible does,
 * and onLazyLoad simply routes to onVisible.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.AttentionRecord;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

public final class AttentionFragment extends BaseFragment {
   private BaseAdapter adapter;
   private ListView attentionListView;
   private RailDao attentionManager;
   private Context context;
   private AttentionViewHolder holder;
   private View parentView;
   /**
    * Replaced wholesale on each refresh; the adapter keeps no copy of its own, so it always reads
    * whatever list this field currently holds.
    */
   private ArrayList<AttentionRecord> attentions;
   private Integer watchUserId;


   @Override
public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
	  

      context = getActivity();
      // getArguments must be non-null here, and Bundle.getInt yields 0 when the key is missing.
      // The id is re-read on every call, even when the cached view is reused.
      watchUserId = getArguments().getInt("watch_userid");
      // A later onCreateView on the same instance returns the cached view with its existing list
      // and adapter.
      if (parentView == null) {
         parentView = inflater.inflate(R.layout.fragment_attention, null);

         TitleBar titleBar = new TitleBar(getActivity(), parentView);
         titleBar.setTitle(Integer.valueOf(R.string.lbs_tab_attention));

         attentionListView = (ListView) parentView
               .findViewById(R.id.lv_attention);

         attentionManager = FWApplication.getInstance().getRailDao();
         attentions = RailDao.queryAttentions(
               watchUserId);

         adapter = new AttentionAdapter();
         attentionListView.setAdapter(adapter);
      }

      return parentView;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
   }

   @Override
   protected final void onLazyLoad() {
      onVisible();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.evletix.fwatch.fragment.BaseFragment#onVisible()
    */
   @Override
   public final void onVisible() {
      // Needs the adapter built in onCreateView before this runs.
      attentions = RailDao.queryAttentions(watchUserId);
      adapter.notifyDataSetChanged();

      super.onVisible();
   }

   private final class AttentionAdapter extends BaseAdapter {
      @Override
      public final int getCount() {
         // A null list reports zero rows, so the list shows empty instead of failing.
         int size = attentions == null ? 0 : attentions.size();
         return size;
      }

      @Override
      public final Object getItem(int position) {
         return attentions.get(position);
      }

      @Override
      public final long getItemId(int position) {
         return position;
      }

      @Override
      public final View getView(int position, View convertView,
            ViewGroup parent) {
         if (convertView == null) {
            // The holder field is scratch space reassigned on every call; each row view keeps its
            // own holder in its tag, which the else branch recovers on reuse.
            holder = new AttentionViewHolder();
            convertView = View.inflate(context,
                  R.layout.listitem_attention, null);
            holder.typeView = (TextView) convertView
                  .findViewById(R.id.tv_attention_type);
            holder.timeView = (TextView) convertView
                  .findViewById(R.id.tv_attention_time);
            holder.infoView = (TextView) convertView
                  .findViewById(R.id.tv_attention_info);
            convertView.setTag(holder);
         } else {
            holder = (AttentionViewHolder) convertView.getTag();
         }

         // Type "1" builds the arrive text as watch name + arrive string + rail name; any other
         // type value, including unexpected ones, gets the leave text.
         if (attentions.get(position).type.equals("1")) {
            holder.typeView.setText(R.string.lbs_arrive_attention);
            holder.infoView.setText(attentions.get(position).watchName
                  + getResources().getString(R.string.arrive)
                  + attentions.get(position).railName);
         } else {
            holder.typeView.setText(R.string.leave_attention);
            holder.infoView.setText(attentions.get(position).watchName
                  + getResources().getString(R.string.cong)
                  + attentions.get(position).railName
                  + getResources().getString(R.string.leave));
         }
         // Shows the range as start, " -- ", end, e.g. "08:00 -- 17:00".
         holder.timeView.setText(attentions.get(position).startTime + " -- "
               + attentions.get(position).endTime);

         return convertView;
      }
   }

   private final class AttentionViewHolder {
      TextView infoView;
      TextView timeView;
      TextView typeView;
   }

}
