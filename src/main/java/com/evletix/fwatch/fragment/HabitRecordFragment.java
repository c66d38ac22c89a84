/*
 * Shows a weekly record grid: a header of seven date and weekday labels, and one list row per
 * habit with seven check boxes marking the days that have a record. onCreateView must run first,
 * because it builds the view, the header text views and the adapter that updateData fills and
 * refreshes. updateData derives the labels and, for each habit, a map from column index to checked
 * state. getView reads that map by position, so habitList and checkStates must keep the same
 * length and order.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evletix.fwatch.data.api.HabitListRsp;
import com.evletix.fwatch.data.api.HabitListRsp.HabitDate;
import com.evletix.fwatch.data.api.HabitListRsp.Habit_his;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.DateCalcUtils;
import com.evletix.fwatch.util.DateUtils;
import com.evletix.fwatch.view.MyListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  final class HabitRecordFragment extends BaseFragment
{
  /**
   * Icon drawables indexed by a habit's icon id. With twenty entries, getIcon_id must return 0 to
   * 19 or getView throws ArrayIndexOutOfBoundsException.
   */
  private int[] iconResIds = new int[] {
		 R.drawable.ic_habit_get_up, R.drawable.ic_habit_dress, R.drawable.ic_habit_brush,R.drawable.ic_habit_wash, 
		 R.drawable.ic_habit_vegetables,R.drawable.ic_habit_drink, R.drawable.ic_habit_fruit,R.drawable.ic_habit_take_nap, 
		 R.drawable.ic_habit_not_eat_snacks, R.drawable.ic_habit_homework,R.drawable.ic_habit_sport_target,R.drawable.ic_habit_sleep,
		 R.drawable.ic_habit_housework,R.drawable.ic_habit_dinner,R.drawable.ic_habit_draw,R.drawable.ic_habit_exercise,
		 R.drawable.ic_habit_music,R.drawable.ic_habit_learn_eng,R.drawable.ic_habit_less_tv,R.drawable.ic_habit_read};
  
  private Context context;
  private View rootView;
  private MyListView listView;
  private HabitRecordAdapter adapter;
  private LayoutInflater inflater;
  /**
   * Header columns from left to right. date1Text and week1Text show index 6 of the recent-date
   * lists, and date7Text and week7Text show index 0.
   */
  private TextView date1Text,date2Text,date3Text,date4Text,date5Text,date6Text,date7Text;
  private TextView week1Text,week2Text,week3Text,week4Text,week5Text,week6Text,week7Text;


  private HabitListRsp response;
  private ArrayList<Habit_his> habitList;
  private List<String> dateIds;
  private List<String> weekLabels;
  private List<String> dateLabels;
  /**
   * One map per habit, in habitList order, keyed by recent-date index 0 to 6; each updateData call
   * rebuilds it.
   */
  private List<Map<Integer,Boolean>> checkStates = new ArrayList<Map<Integer,Boolean>>();
  private Integer totalCount;

  /**
   * content must not be null, and each recent-date list from DateCalcUtils needs at least seven
   * entries because indexes 0 to 6 are read. total is stored but never read in this class.
   */
  public void updateData(HabitListRsp content, Integer total)
  {
    response = content;
    totalCount = total;
    
	String label = "";
	List<String> tempWeekLabels = new  ArrayList<String>();
	// A dashed date that equals today's yyyy-MM-dd string becomes 今天. Any other date gets the
	// weekday name chosen by getDayOfWeek, where 1 maps to 周日 and 7 to 周六.
	for( String datestr: DateCalcUtils.getRecentDatesDashed())
	{
      if (datestr.equals(DateUtils.formatDate("yyyy-MM-dd", new Date()))) {
        label = "今天";
      } 
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 1)
	  {
		  label = "周日";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 2)
	  {
		  label = "周一";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 3)
	  {
		  label = "周二";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 4)
	  {
		  label = "周三";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 5)
	  {
		  label = "周四";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 6)
	  {
		  label = "周五";		  
	  }
	  else if (DateCalcUtils.getDayOfWeek(datestr) == 7)
	  {
		  label = "周六";		  
	  }
	  tempWeekLabels.add(label);
    }
    weekLabels = tempWeekLabels;
    dateIds = DateCalcUtils.getRecentDates();
    dateLabels = DateCalcUtils.getRecentDatesSlash();
    // Columns run in reverse list order: index 6 fills the first column and index 0 the last. The
    // check boxes in getView use the same mapping.
    date1Text.setText(dateLabels.get(6));
    date2Text.setText(dateLabels.get(5));
    date3Text.setText(dateLabels.get(4));
    date4Text.setText(dateLabels.get(3));
    date5Text.setText(dateLabels.get(2));
    date6Text.setText(dateLabels.get(1));
    date7Text.setText(dateLabels.get(0));
    week1Text.setText(weekLabels.get(6));
    week2Text.setText(weekLabels.get(5));
    week3Text.setText(weekLabels.get(4));
    week4Text.setText(weekLabels.get(3));
    week5Text.setText(weekLabels.get(2));
    week6Text.setText(weekLabels.get(1));
    week7Text.setText(weekLabels.get(0));
    // Every habit first gets seven false entries, so getView can unbox any of the seven keys
    // without meeting a null.
    checkStates.clear();
    habitList=response.getHabit_list();
    if (habitList!=null)
    {    	
	    for(int i=0;i<habitList.size();i++)
	    { 
		  Map<Integer,Boolean> eachCheckState = new HashMap<Integer,Boolean>();	  
		  for (int j=0;j<7;j++)
		  {
			  eachCheckState.put(j, false);	 
		  }		  
		  checkStates.add(eachCheckState);
	    }
    }
    
    
    if(habitList != null)
    {
      for (int i=0;i< habitList.size();i++)
      {
        if (habitList.get(i).getDate_list().size()>0)
        {
          ArrayList<HabitDate> dateList = habitList.get(i).getDate_list();      
          // For each dateIds index, the habit's date entries are scanned for one whose integer
          // date equals dateIds.get(j) parsed as an int; a match sets true and ends the scan. For
          // example, a habit whose entries match only indexes 0 and 6 ends with keys 0 and 6 true,
          // which checks checkBox7 and checkBox1.
          for (int j=6;j>=0;j--)
          {    	  
        	for (HabitDate day: dateList)
        	{
        	  if (day.getDate().intValue() == Integer.parseInt(dateIds.get(j)))
        	  {
        		checkStates.get(i).put(j, true);	  		 
        	  	break;
        	   }
        	  else
        	  {
        	    checkStates.get(i).put(j, false);
        	  }
        	}
          }
        }
      }   
    }  
    adapter.notifyDataSetChanged();
     
  }

  /**
   * Holds a row's views after the first lookup, so recycled rows skip findViewById.
   */
  private final class RecordViewHolder {
	CircleImageView icon;
    CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5,checkBox6,checkBox7;
  }
  private final class HabitRecordAdapter extends BaseAdapter {

    public int getCount()
    {
      // Returns 0 before the first updateData, while habitList is still null.
      if(habitList == null ||habitList.size() == 0) 
       return 0;
      return habitList.size();
    }

    public Object getItem(int position)
    {
      return habitList.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView,
        ViewGroup parent)
    {
      Habit_his entity = habitList.get(position);
      RecordViewHolder holder;
      // A null convertView means a new row, which is inflated and has its views cached in its tag.
      // Otherwise the cached holder is reused, and every box is set explicitly below because
      // recycled rows keep their old state.
      if (convertView == null) {
    	holder = new RecordViewHolder();
        convertView = inflater.inflate(R.layout.listitem_record, null);
        holder.icon = (CircleImageView) convertView.findViewById(R.id.iv_habit);
        holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.cb1);
        holder.checkBox2 = (CheckBox) convertView.findViewById(R.id.cb2);
        holder.checkBox3 = (CheckBox) convertView.findViewById(R.id.cb3);
        holder.checkBox4 = (CheckBox) convertView.findViewById(R.id.cb4);
        holder.checkBox5 = (CheckBox) convertView.findViewById(R.id.cb5);
        holder.checkBox6 = (CheckBox) convertView.findViewById(R.id.cb6);
        holder.checkBox7 = (CheckBox) convertView.findViewById(R.id.cb7);
        convertView.setTag(holder);
      } else {
        holder = (RecordViewHolder) convertView.getTag();
      }
	  holder.icon.setImageResource(iconResIds[entity.getIcon_id()]);  
	 // checkBox1 reads key 6 and checkBox7 reads key 0, matching the header columns set in
	 // updateData.
	 if (checkStates.get(position).get(6))
      { 
		  holder.checkBox1.setChecked(true);
      }
	 else
	 { 
      holder.checkBox1.setChecked(false); 
	 } 		  
		  
      if (checkStates.get(position).get(5))
      {
        holder.checkBox2.setChecked(true); 
      }
      else
      { 
	    holder.checkBox2.setChecked(false);
      }
      
      if (checkStates.get(position).get(4))
      {
        holder.checkBox3.setChecked(true); 
      }
      else
      {   
        holder.checkBox3.setChecked(false);  
      }
      
      if (checkStates.get(position).get(3))
      {
        holder.checkBox4.setChecked(true);
	  }
      else
      {        
        holder.checkBox4.setChecked(false); 
      }
      
      if (checkStates.get(position).get(2))
      {       
        holder.checkBox5.setChecked(true);
      }
      else
      {        
        holder.checkBox5.setChecked(false);  
      }
      
      if (checkStates.get(position).get(1))
      {
        holder.checkBox6.setChecked(true);
      }
      else
      {      
        holder.checkBox6.setChecked(false);
      }
      
      if (checkStates.get(position).get(0))
      {       
        holder.checkBox7.setChecked(true);
      }      
      else
      {      
        holder.checkBox7.setChecked(false);
      }
      return convertView ;
    }

  }

  @Override
  public View onCreateView(LayoutInflater lInflater, ViewGroup container,
      Bundle savedInstanceState)
  {
   context = getActivity();
   inflater = lInflater;
   // The view is built only once and kept in rootView, so later calls reuse the same adapter and
   // header references.
   if (rootView == null)
   {
    rootView = lInflater.inflate(R.layout.fragment_habit_record,null);
      
    listView = (MyListView) rootView.findViewById(R.id.lv_record);
    adapter = new HabitRecordAdapter();
    listView.setAdapter(adapter);
   
    week1Text = (TextView) rootView.findViewById(R.id.tv_week_1);
    week2Text = (TextView) rootView.findViewById(R.id.tv_week_2);
    week3Text = (TextView) rootView.findViewById(R.id.tv_week_3);
    week4Text = (TextView) rootView.findViewById(R.id.tv_week_4);
    week5Text = (TextView) rootView.findViewById(R.id.tv_week_5);
    week6Text = (TextView) rootView.findViewById(R.id.tv_week_6);
    week7Text = (TextView) rootView.findViewById(R.id.tv_week_7);
    date1Text = (TextView) rootView.findViewById(R.id.tv_date_1);
    date2Text = (TextView) rootView.findViewById(R.id.tv_date_2);
    date3Text = (TextView) rootView.findViewById(R.id.tv_date_3);
    date4Text = (TextView) rootView.findViewById(R.id.tv_date_4);
    date5Text = (TextView) rootView.findViewById(R.id.tv_date_5);
    date6Text = (TextView) rootView.findViewById(R.id.tv_date_6);
    date7Text = (TextView) rootView.findViewById(R.id.tv_date_7);
   }
   // A cached view can still be attached to its old parent. It is detached here because Android
   // refuses to add a view that already has a parent.
   ViewGroup parent = (ViewGroup) rootView.getParent();
   if (parent != null)
   {
    parent.removeView(rootView);
   }
   return rootView;
  }
  

}
