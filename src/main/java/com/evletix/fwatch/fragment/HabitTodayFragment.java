/*
 * Shows today's habits for one watch user as a list. Each row shows either a praise button or, in
 * edit mode, a delete icon. updateData records in praisedMap, keyed by habit id, which habits
 * already have a date entry for today, and getView reads that map for the button state. In normal
 * mode a row click posts a praise request and marks the habit praised at once, reverting the mark
 * if the server rejects or the call fails. In edit mode a click removes the habit locally and
 * queues its id in deletedIds.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.HabitId;
import com.evletix.fwatch.data.api.HabitListRsp;
import com.evletix.fwatch.data.api.HabitListRsp.HabitDate;
import com.evletix.fwatch.data.api.HabitListRsp.Habit_his;
import com.evletix.fwatch.data.api.HabitPraiseReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.DateUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.MyListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class HabitTodayFragment extends BaseFragment {
  
  /**
   * getIcon_id must be 0 to 19 to index these twenty drawables.
   */
  private int[] iconResIds = new int[] {
		R.drawable.ic_habit_get_up, R.drawable.ic_habit_dress, R.drawable.ic_habit_brush,R.drawable.ic_habit_wash, 
		R.drawable.ic_habit_vegetables,R.drawable.ic_habit_drink, R.drawable.ic_habit_fruit,R.drawable.ic_habit_take_nap, 
		R.drawable.ic_habit_not_eat_snacks, R.drawable.ic_habit_homework,R.drawable.ic_habit_sport_target,R.drawable.ic_habit_sleep,
		R.drawable.ic_habit_housework,R.drawable.ic_habit_dinner,R.drawable.ic_habit_draw,R.drawable.ic_habit_exercise,
		R.drawable.ic_habit_music,R.drawable.ic_habit_learn_eng,R.drawable.ic_habit_less_tv,R.drawable.ic_habit_read};
  
  Context context;
  private LayoutInflater inflater;
  private View rootView;
  private MyListView listView;
  HabitTodayAdapter adapter;
  HabitListRsp response;
  Integer totalCount;
  public Integer watchUserId;
  /**
   * Switches rows between the praise button and the delete icon, and decides what a row click
   * does.
   */
  boolean editMode = false;
  /**
   * Keyed by habit id. Every habit in the current list needs an entry, because getView unboxes the
   * value and a missing key throws NullPointerException.
   */
  Map<Integer, Boolean> praisedMap =  new HashMap<Integer, Boolean>();
  /**
   * Ids of habits removed in edit mode, in click order, each wrapped in a HabitId.
   */
  public ArrayList<HabitId> deletedIds = new ArrayList<HabitId>();

  /**
   * All listed habits start unpraised. Any habit with a date entry equal to today's yyyyMMdd value
   * as an int is then marked praised, and the inner break stops at the first match. A null content
   * or habit list leaves praisedMap untouched, so entries from an earlier call remain.
   */
  public void updateData(HabitListRsp content, Integer total)
  {
    response = content;
    totalCount = total;
    String today = DateUtils.formatDate("yyyyMMdd", new Date());
    if (response != null && response.getHabit_list()!= null)
    {
      for (Habit_his entity:response.getHabit_list())
      {	
       praisedMap.put(entity.getHabit_id(), false);
      }
      for (Habit_his entity:response.getHabit_list())
      {  	  
        if(entity.getDate_list().size()>0)
        {    	  
	    	for (HabitDate temp : entity.getDate_list())
	    	 {   
			   if (Integer.parseInt(today) == (int)temp.getDate())
			   {
		         praisedMap.put(entity.getHabit_id(),true);
		         break;
			   }
	    	 }
        }
        }
     }    
    adapter.notifyDataSetChanged();
   }
  
  /**
   * Only sets the flag and redraws; row clicks read editMode when they happen.
   */
  public void setEditMode(boolean mode)
  {
    editMode = mode;
    adapter.notifyDataSetChanged();
  }

  private final class TodayViewHolder {
    ImageView deleteIcon;
    CircleImageView habitIcon;
    TextView habitName;
    RadioButton praiseButton;
  }
  final class HabitTodayAdapter extends BaseAdapter {

    public int getCount()
    {
      if(response == null ||response.getHabit_list() == null ||response.getHabit_list().size() == 0) 
       return 0;
      return response.getHabit_list().size();
    }

    public Object getItem(int position)
    {
      return response.getHabit_list().get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    { 
      TodayViewHolder holder;
      if (convertView == null) {
    	holder = new TodayViewHolder();
        convertView = inflater.inflate(R.layout.listitem_today, null);
        holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
        holder.habitIcon = (CircleImageView) convertView.findViewById(R.id.iv_habit);
        holder.habitName = (TextView) convertView.findViewById(R.id.tv_habit);
        holder.praiseButton = (RadioButton) convertView.findViewById(R.id.cb_praise);        
        convertView.setTag(holder);
      } else {
        holder = (TodayViewHolder) convertView.getTag();
      }
      if (editMode)
      {    
      holder.deleteIcon.setVisibility(View.VISIBLE);
      holder.praiseButton.setVisibility(View.GONE);
      }
      else
      {
      holder.deleteIcon.setVisibility(View.GONE);
      holder.praiseButton.setVisibility(View.VISIBLE);		
      }
      Habit_his entity = response.getHabit_list().get(position);
      // updateData adds an entry for every listed habit, and the delete branch removes a habit
      // together with its entry, so this lookup finds a value.
      if (praisedMap.get(entity.getHabit_id()))
      {
        holder.praiseButton.setChecked(true);
      }
      else
      {
        holder.praiseButton.setChecked(false);
	  }
      holder.habitIcon.setImageResource(iconResIds[entity.getIcon_id()]);
      holder.habitName.setText(entity.getHabit_name());
      return convertView ;
    }
  }

  @Override
  public View onCreateView(LayoutInflater lInflater, ViewGroup container,
      Bundle savedInstanceState) {
    context = getActivity();
    inflater = lInflater;
    Bundle bdl = getArguments();
    // The arguments Bundle must be present or this throws; a missing key yields 0. The value goes
    // into each praise request and socket command.
    watchUserId = bdl.getInt("watch_userid");
    if (rootView == null) 
    {
	  rootView = lInflater.inflate(R.layout.fragment_habit_today, null);
      listView = (MyListView) rootView.findViewById(R.id.listview);
      adapter = new HabitTodayAdapter();
      listView.setAdapter(adapter);
      // The listener is set only once, on the cached view, so it reads editMode, totalCount and
      // response at click time.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	   {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    {
		  TodayViewHolder holder = (TodayViewHolder) view.getTag();	
		  Habit_his item = response.getHabit_list().get(position);
		  final Integer habitId = item.getHabit_id();
		  if (!editMode)
		  {
		    // totalCount is unboxed here, so updateData must first have run with a non-null total.
		    if (totalCount == 0)
		    {
              showToast(R.string.no_task_tip);
		    }
		    else
		    {
		      // An already praised row sends no second request.
		      if (holder.praiseButton.isChecked())
		      {
		        view.setClickable(false);
		      }
		      else
		    	{ 
			    // The button and map are set before the request so the row shows as praised at
			    // once. Both callbacks put false back on rejection or failure.
			    holder.praiseButton.setChecked(true);
			    view.setClickable(false);
			    praisedMap.put(habitId, true);
			    
			    AccountErrorListener callback = new AccountErrorListener() {
				  
				    @Override
				    public void onStart(AbstractRequest req) {
					  super.onStart(req);
				    }
				    @Override
				    public void onEnd(@SuppressWarnings("rawtypes") Response res) {
					  super.onEnd(res);
				    }
				  
				    @Override
				    public void onSuccess(Object rsp, Response res) {
					  super.onSuccess(rsp, res);
					  // This local response shadows the fragment's HabitListRsp field for the rest
					  // of onSuccess.
					  BaseRsp response = (BaseRsp) rsp;
					  if (response != null && response.getResult().intValue() > 0)
					  {						
						if (getActivity() != null) 
						{
					  	  // Passes command code 128 and watchUserId to CmdSocketService, using the
					  	  // application context.
					  	  CmdSocketService.startCommand(context.getApplicationContext(),
					  			  128, watchUserId);
						} 
						if (getActivity() != null) 
						{
					 	  ((OnHabitActionListener)getActivity()).onPraiseSucceeded();
						  ((OnHabitActionListener)getActivity()).onRequestFinished();
						 }
					  }
					  else
					  {
						// A rejected praise reverts the mark and redraws, so the button unchecks.
						praisedMap.put(habitId, false);
						adapter.notifyDataSetChanged();
						if (response != null)
						{
						  showToast(response.getErrMsg());
						}
						else
						{
						  showToast(R.string.get_data_fail);
						}
						if (getActivity() != null) 
						{ 
					 	  ((OnHabitActionListener)getActivity()).onRequestFinished();
						}
					  }
				   }
				  
				    @Override
				    public void onFailure(HttpException e, Response res) {
					  super.onFailure(e, res);
					  showToast(R.string.get_data_fail);
					  praisedMap.put(habitId, false);
					  adapter.notifyDataSetChanged();
				    }
			    };
			    // The request carries the session's mobile, user id and token from UserManager,
			    // plus the watch user, totalCount and habit id.
			    HabitPraiseReq praiseReq = new HabitPraiseReq(UserManager.getInstance().mobile, UserManager.getInstance().userId,
					UserManager.getInstance().token, watchUserId, totalCount, habitId);
			    TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(ServerConfig.likeUrl, 
					BaseRsp.class)
			   	.setMethod(HttpMethods.Post)
			    .setHeaders(AesUtil.buildEncryptHeaders())
			    .setHttpBody(new SessionKeyJsonBody(praiseReq))
			   	.setHttpListener(callback);
			    // Runs asynchronously, so the callbacks above fire later. Their getActivity checks
			    // skip the activity calls if the fragment has been detached by then.
			    LiteHttpHolder.getClient().executeAsync(request);    
		      }
		    }
		  }
		  else
		  {		
		    // Removal is local only. position indexes the same list the adapter shows, so the row
		    // disappears on the refresh below.
		    response.getHabit_list().remove(position);
		    praisedMap.remove(habitId);
		    HabitId hbid = new HabitId(habitId);
		    deletedIds.add(hbid);		    
		  }
		  adapter.notifyDataSetChanged();  
	    }
      } );
      
    }
    // A cached view can still be attached to its old parent, and Android refuses to add a view
    // that already has one, so it is detached first.
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      parent.removeView(rootView);
    }
    return rootView;
  }
  /**
   *  Callbacks to the hosting activity for habit requests.
   */
  public interface OnHabitActionListener{

	/**
	 *  Called after a habit was praised successfully.
	 */
	public void onPraiseSucceeded();

	/**
	 * Called when a request has finished.
	 */
	public void onRequestFinished();

  }
}
