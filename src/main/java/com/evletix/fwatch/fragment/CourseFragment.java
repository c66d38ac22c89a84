package com.evletix.fwatch.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.data.Course;
import com.evletix.fwatch.data.Course.Lesson;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.GetCourseListReq;
import com.evletix.fwatch.data.api.GetCourseListRsp;
import com.evletix.fwatch.data.api.SetCourseListReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The adapters and listeners are inner classes, so they read and mutate courses, currentWeekday,
 * isEditing and the focus fields directly; any change to those fields shows up in both lists on
 * their next notifyDataSetChanged.
 */
public class CourseFragment extends BaseFragment {

	private static final String TAG = CourseFragment.class.getSimpleName();
	private View rootView;
	private ListView morningListView, afternoonListView;
	MorningAdapter morningAdapter;
	AfternoonAdapter afternoonAdapter;

	TextView editButtonText;
	private TextView weekdayText;
	private ImageButton prevDayButton, nextDayButton;
	/**
	 * Day shown in both lists, 1 for Monday through 7 for Sunday, matching the weekday strings "1"
	 * to "7" stored in each Course and the resource order in setWeekday; only setWeekday changes
	 * it.
	 */
	int currentWeekday = 1;
	/**
	 * Live model shared by both adapters: rows edit the Lesson objects inside it in place,
	 * pruneCourses shrinks it, and CourseListListener replaces the whole list, so references to
	 * its elements go stale after a reload.
	 */
	public ArrayList<Course> courses;
	String accountKey;
	Integer profileId;
	Integer watchUserId;
	
	private LayoutInflater inflater;
	/**
	 * True between the entering click and a successful save; it switches rows between EditText and
	 * TextView and hides the empty-list footers.
	 */
	boolean isEditing = false;
	
	private View morningFooterView,afternoonFooterView;
	private FrameLayout morningFooterContainer,afternoonFooterContainer;
	private String version;
	
	int morningFocusState; // 0=不获取焦点，1=获取最后一个焦点，2=获取指定焦点
	/**
	 * Row index used when morningFocusState is 2; a deletion sets it to the first blank lesson or
	 * the last row.
	 */
	private int morningFocusPosition;
	/**
	 * Same three states as morningFocusState, for the afternoon list; setEditMode resets both to
	 * 0.
	 */
	int afternoonFocusState;
	private int afternoonFocusPosition;
	
	CourseActivity activity;
	/**
	 * Set by either TextWatcher when it strips a character; the save click shows spec_char once
	 * and clears it.
	 */
	boolean hasSpecialChar = false;
	/**
	 * Baseline JSON of the course list last loaded or saved; the save click compares the pruned
	 * current list against it to decide whether a request is needed.
	 */
	public String coursesJson;
	/**
	 * JSON of the pruned list at the moment of the save click; it becomes the new baseline only
	 * when SetCourseListener gets result 1.
	 */
	public String pendingCoursesJson;
	
	
	/**
	 * Works in place: drops each lesson whose text is null or empty, turns emptied lists into
	 * null, removes a day left with neither list, and deletes any later entry with the same
	 * weekday or a null weekday so each day appears once. For example [Mon{"", Math}, Tue{""},
	 * Mon{Art}] becomes [Mon{Math}]: at index 0 the blank is removed and the later Mon is deleted,
	 * then Tue loses its only lesson and is removed.
	 */
	static void pruneCourses(ArrayList<Course> courses) {
		// 删除空的课程
		for(int i = 0; i < courses.size(); i++) {
			Course course = courses.get(i);
			if (course.getMorning() != null && course.getMorning().size() > 0) {
				// The index only advances when nothing was removed, because remove(j) shifts the
				// next lesson into slot j.
				for(int j = 0; j < course.getMorning().size(); ) {
					String lesson = course.getMorning().get(j).getLesson();
					if (lesson == null || lesson.equals("")) {
						course.getMorning().remove(j);
					} else j++;
				}
			}
			if (course.getAfternoon() != null && course.getAfternoon().size() > 0) {
				for(int j = 0; j < course.getAfternoon().size(); ) {
					String lesson = course.getAfternoon().get(j).getLesson();
					if (lesson == null || lesson.equals("")) {
						course.getAfternoon().remove(j);
					} else j++;
				}
			}
			// Null rather than empty lists mark a half-day with no lessons, which lets the next
			// check drop the whole day.
			if (course.getMorning() != null && course.getMorning().size() == 0) course.setMorning(null);
			if (course.getAfternoon() != null && course.getAfternoon().size() == 0)	course.setAfternoon(null);

			if (course == null || (course.getMorning() == null && course.getAfternoon() == null)) {
				courses.remove(i);
				// Step back so the loop revisits index i, which now holds the next course. The
				// duplicate scan below is skipped for this pass.
				i--;
				continue;
			}
			// 删除后面星期重复的课程
			if (courses.size() > 0 && i >= 0) {
				// Scans backwards from the end so removals do not shift indexes still to be
				// visited; only entries after i are checked because earlier ones were already
				// de-duplicated.
				for(int j = courses.size() - 1; j > i; --j) {
					String weekday = course.getWeekday();
					String weekday2 = courses.get(j).getWeekday();
					if (weekday2 == null || weekday2.equals(weekday))
						courses.remove(j);
				}
			}
		}//for(course)
	}

	/**
	 * Out-of-range values are only logged, leaving currentWeekday and the lists unchanged. A valid
	 * change redraws both lists for the new day, resizes them and toggles the empty footers.
	 */
	final void setWeekday(int weekday) {
		final int[] weekdayResIds = new int[] {
			R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun
		};

		if (weekday > 0 && weekday <= 7) {
			// The array is ordered Monday first, so weekday 1 selects R.string.mon and 7 selects
			// R.string.sun.
			weekdayText.setText(weekdayResIds[weekday - 1]);
			currentWeekday = weekday;

			refreshListHeights();
			morningAdapter.notifyDataSetChanged();
			afternoonAdapter.notifyDataSetChanged();

			updateEmptyViews();
		}
		else {
			Log.e(TAG, "setWeekday: dayOfWeekday=" + weekday);
		}
	}

	/**
	 * Returns the first Course whose weekday string equals the number, creating an empty courses
	 * list if there is none. When nothing matches, or weekday is outside 1 to 7, it returns a new
	 * Course that is not added to the list, so edits to it are lost; callers check for a null or
	 * empty weekday and add a real Course before writing. Each call is a linear scan, and callers
	 * call it many times per bind.
	 */
	final Course getCourseByWeekday(int weekday) {
		if (courses == null) {
			courses = new ArrayList<Course>();
		}
		switch (weekday) {
		case 1:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null	&& courses.get(i).getWeekday() != null && courses.get(i).getWeekday().equals("1")) {
					return courses.get(i);
				}
			}
			break;
		case 2:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("2")) {
					return courses.get(i);
				}
			}
			break;
		case 3:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("3")) {
					return courses.get(i);
				}
			}
			break;
		case 4:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("4")) {
					return courses.get(i);
				}
			}
			break;
		case 5:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("5")) {
					return courses.get(i);
				}
			}
			break;
		case 6:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("6")) {
					return courses.get(i);
				}
			}
			break;
		case 7:
			for (int i = 0; i < courses.size(); i++) {
				if (courses.get(i) != null && courses.get(i).getWeekday() != null &&  courses.get(i).getWeekday().equals("7")) {
					return courses.get(i);
				}
			}
			break;
		}
		// 没有找到课程,返回一个空的课程
		Course course = new Course();
		return course;
	}

	/**
	 * Gives each ListView a fixed height of 36 dp per row, so a day with 3 lessons gets 108 dp.
	 * Adapter counts exclude footers, so when a list is empty outside edit mode one extra row is
	 * reserved for the visible placeholder footer.
	 */
	final void refreshListHeights() {
		int count;
		ViewGroup.LayoutParams params;

		if (morningListView != null && morningAdapter != null) {
			count = morningAdapter.getCount();
			if (morningListView.getFooterViewsCount() > 0 && count == 0 && !isEditing) {
				count++; // 无课程时加一行
			}
			params = morningListView.getLayoutParams();
			params.height = (int) DisplayUtils.dpToPx(activity, count * 36);
			morningListView.setLayoutParams(params);
		}
		if (afternoonListView != null && afternoonAdapter != null) {
			count = afternoonAdapter.getCount();
			if (afternoonListView.getFooterViewsCount() > 0 && count == 0 && !isEditing) {
				count++; // 无课程时加一行
			}
			params = afternoonListView.getLayoutParams();
			params.height = (int) DisplayUtils.dpToPx(activity, count * 36);
			afternoonListView.setLayoutParams(params);
		}
	}

	/**
	 * Makes sure every weekday 1 to 7 has a Course in the list, adding missing days with empty
	 * morning and afternoon lists, then stores the baseline snapshot. For days already present,
	 * the branches below replace a null morning list, or else a null afternoon list.
	 */
	private void initWeekCourses() {
		for (int i = 1; i <= 7; i++) {
			Course course = new Course();
			if (getCourseByWeekday(i).getWeekday() == null) {
				course.setWeekday(Integer.toString(i));
				ArrayList<Lesson> morning0 = new ArrayList<Lesson>();// 清空上午课程
				ArrayList<Lesson> afternoon = new ArrayList<Lesson>();// 清空下午课程
				course.setMorning(morning0);
				course.setAfternoon(afternoon);
				courses.add(course);
			} // 将该星期的课程集合set进去.
			else if (getCourseByWeekday(i).getMorning() == null) {
				ArrayList<Lesson> morning0 = new ArrayList<Lesson>();// 清空上午课程
				getCourseByWeekday(i).setMorning(morning0); // 设置上午课程
			}
			else {
				Log.i(TAG, "" + getCourseByWeekday(i).getMorning());
				if (getCourseByWeekday(i).getAfternoon() == null) {
					ArrayList<Lesson> afternoon = new ArrayList<Lesson>();// 清空下午课程
					getCourseByWeekday(i).setAfternoon(afternoon);
				}
			}
		}
		
		// 做一次快照
		Gson gson = new Gson();
		// Round-tripping through Gson gives a deep copy, so pruning the snapshot leaves the live
		// list untouched; the baseline then has the same pruned shape the save click produces
		// before it compares.
		ArrayList<Course> snapshot = new ArrayList<Course>(Arrays.asList(gson.fromJson(gson.toJson(courses), Course[].class)));
		pruneCourses(snapshot);
		coursesJson = gson.toJson(snapshot);
	}

	/**
	 * Entering edit mode lets rows take focus, shows the add buttons and dividers, and pads every
	 * day's morning and afternoon lists with blank lessons up to four rows each; leaving it blocks
	 * row focus, hides those controls and prunes the live list, which removes the padding again.
	 */
	final void setEditMode(boolean editMode) {
		/*
		 * 添加课程(4个空位,有内容则加)
		 */
		if (editMode) {
			morningListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			afternoonListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			rootView.findViewById(R.id.add_morning_course).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.add_afternoon_course).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
			
			// Each pass makes sure the day exists with two non-null lists before padding, so the
			// blanks go into the Course stored in courses and not into a detached placeholder.
			for (int i = 0; i < 7; i++) {
				if (getCourseByWeekday(i + 1).getWeekday() == null) {
					Course course = new Course();
					course.setWeekday(Integer.toString(i + 1));
					ArrayList<Lesson> list = new ArrayList<Lesson>();// 清空上午课程
					ArrayList<Lesson> list2 = new ArrayList<Lesson>();// 清空下午课程
					course.setMorning(list);
					course.setAfternoon(list2);
					courses.add(course);
				} // 将该星期的课程集合set进去.
				if (getCourseByWeekday(i + 1).getMorning() == null) {
					ArrayList<Lesson> list = new ArrayList<Lesson>();// 清空上午课程
					getCourseByWeekday(i + 1).setMorning(list);// 设置上午课程
				}
					if (getCourseByWeekday(i + 1).getAfternoon() == null) {
						ArrayList<Lesson> list2 = new ArrayList<Lesson>();// 清空下午课程
						getCourseByWeekday(i + 1).setAfternoon(list2);
					}
				// Example: a day with one morning lesson gets three blank ones appended; a day
				// with five keeps all five and gets none.
				if (getCourseByWeekday(i + 1).getMorning().size() < 4) {
					while (4 - getCourseByWeekday(i + 1).getMorning().size() > 0) {
						Lesson lesson = new Lesson();
						lesson.setLesson("");
						getCourseByWeekday(i + 1).getMorning().add(lesson);
					}
				}
				if (getCourseByWeekday(i + 1).getAfternoon().size() < 4) {
					while (4 - getCourseByWeekday(i + 1).getAfternoon().size() > 0) {
						Lesson lesson = new Lesson();
						lesson.setLesson("");
						getCourseByWeekday(i + 1).getAfternoon().add(lesson);
					}
				}
			}
		}
		else {
			morningListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			afternoonListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			rootView.findViewById(R.id.add_morning_course).setVisibility(View.GONE);
			rootView.findViewById(R.id.divider1).setVisibility(View.GONE);
			rootView.findViewById(R.id.add_afternoon_course).setVisibility(View.GONE);
			rootView.findViewById(R.id.divider2).setVisibility(View.GONE);
			pruneCourses(courses);
			
		}
		// Clearing the focus states stops the next redraw from moving focus to a row chosen before
		// the mode change.
		morningFocusState = 0;
		afternoonFocusState = 0;
		
		refreshListHeights();
		morningAdapter.notifyDataSetChanged();
		afternoonAdapter.notifyDataSetChanged();
	}

	/**
	 * Installs the click handler on a button from the host activity's layout, not this fragment's.
	 * It reads activity.firstPageEdited rather than isEditing to choose between entering edit mode
	 * and saving.
	 */
	public final void loadOnce() {
		editButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Log.i(TAG, "点击");
				if (!activity.firstPageEdited) {
					// 第一次点击事件：进入编辑状态
					isEditing = true;
					editButtonText.setText(getResources().getString(R.string.save));
					activity.firstPageEdited = true;
					setEditMode(isEditing);

					refreshListHeights();
					morningAdapter.notifyDataSetChanged();
					afternoonAdapter.notifyDataSetChanged();
					
					updateEmptyViews();
				}
				else {// 第二次点击事件：保存课程
					// While activity.fourthPageEdited is set, the save is refused with the
					// is_request message and nothing changes.
					if (!activity.fourthPageEdited) {
						if (CourseFragment.this.courses == null) {
							CourseFragment.this.courses = new ArrayList<Course>();
						}
						// Pruning the live list strips the padding blanks before serializing, so a
						// day the user did not touch compares equal to the pruned baseline.
						pruneCourses(CourseFragment.this.courses);
						refreshListHeights();
						morningAdapter.notifyDataSetChanged();
						afternoonAdapter.notifyDataSetChanged();
						CourseFragment.this.pendingCoursesJson = new Gson().toJson(CourseFragment.this.courses);
						
						// The warning is shown once per save attempt; the stripped text has
						// already been stored in the lessons by then.
						if (CourseFragment.this.hasSpecialChar) {
							showToast(R.string.spec_char);
							CourseFragment.this.hasSpecialChar = false;
						}
						// Identical JSON means nothing changed, so no request is sent and edit
						// mode ends locally.
						if (!CourseFragment.this.coursesJson.equals(CourseFragment.this.pendingCoursesJson)) {
							// The limit counts bytes of the JSON in the platform default charset,
							// so multibyte characters use more of it than ASCII. Over the limit a
							// message is shown and the fragment stays in edit mode with its blanks
							// already pruned.
							if ((CourseFragment.this.pendingCoursesJson.getBytes().length < 3500)) {
								// The body carries the live courses list, which at this point
								// serializes to pendingCoursesJson; edit mode is left only in
								// SetCourseListener once the server returns result 1.
								TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<BaseRsp>(
										ServerConfig.setCourseListUrl, BaseRsp.class)
										.setMethod(HttpMethods.Post)
										.setHeaders(AesUtil.buildEncryptHeaders())
										.setHttpBody(new SessionKeyJsonBody(new SetCourseListReq(accountKey, profileId,
												UserManager.getInstance().token, watchUserId, CourseFragment.this.courses)))
										.setHttpListener(new SetCourseListener());
								LiteHttpHolder.getClient().executeAsync(request);
							} else
								showToast(R.string.course_data);
						} else {
							// 课程未修改,退出编辑状态
							editButtonText.setText(R.string.edit);

							activity.firstPageEdited = false;
							isEditing = false;
							setEditMode(false);
							updateEmptyViews();
							
							// With nothing to save, the host is closed when its thirdPageEdited
							// flag is set and secondPageEdited is not.
							if (activity.thirdPageEdited
									&& !activity.secondPageEdited) {
								activity.finish();
							}
							
						}
						updateEmptyViews();
					}else{
						showToast(R.string.is_request);
					}
				}
			}
		});
	}

	/**
	 * Outside edit mode a list's placeholder footer is visible exactly when that list has no rows,
	 * matching the extra row refreshListHeights reserves; in edit mode both footers are hidden.
	 */
	final void updateEmptyViews() {
		if (!isEditing) {
			if (morningAdapter.getCount() == 0) {
				morningFooterView.setVisibility(View.VISIBLE);
			} else if (morningAdapter.getCount() > 0) {
				morningFooterView.setVisibility(View.GONE);
			}
			if (afternoonAdapter.getCount() == 0) {
				afternoonFooterView.setVisibility(View.VISIBLE);
			} else if (afternoonAdapter.getCount() > 0) {
				afternoonFooterView.setVisibility(View.GONE);
			}
		}else {
			// 编辑状态下不显示占位条目
			morningFooterView.setVisibility(View.GONE);
			afternoonFooterView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loaded once in onCreateView with a 500 ms duration and shared by all rows; even positions
	 * use leftInAnimation and odd positions rightInAnimation.
	 */
	private Animation leftInAnimation, rightInAnimation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (CourseActivity) getActivity();
		this.inflater = inflater;
		// The view tree, adapters and click handlers are built only on the first call; later calls
		// reuse rootView, but the code after this block reloads the courses every time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_course, null);
			morningListView = (ListView) rootView.findViewById(R.id.lv_course_morning);
			afternoonListView = (ListView) rootView.findViewById(R.id.lv_course_afternoon);

			morningAdapter = new MorningAdapter();
			afternoonAdapter = new AfternoonAdapter();

			editButtonText = (TextView) activity.findViewById(R.id.btn_text);
			weekdayText = (TextView) rootView.findViewById(R.id.txt_weekday);
			prevDayButton = (ImageButton) rootView.findViewById(R.id.btn_last_weekday);
			nextDayButton = (ImageButton) rootView.findViewById(R.id.btn_next_weekday);
			
			// Each footer is wrapped in a FrameLayout that stays attached to its ListView, while
			// updateEmptyViews only toggles the inner view between VISIBLE and GONE.
			morningFooterView = this.inflater.inflate(R.layout.footview_course, null);
			afternoonFooterView = this.inflater.inflate(R.layout.footview_course, null);
			morningFooterContainer = new FrameLayout(activity);
			morningFooterContainer.addView(morningFooterView, 0,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			afternoonFooterContainer = new FrameLayout(activity);
			afternoonFooterContainer.addView(afternoonFooterView, 0,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			// Footers are added before setAdapter, which Android versions before 4.4 require for
			// addFooterView.
			morningListView.addFooterView(morningFooterContainer);
			afternoonListView.addFooterView(afternoonFooterContainer);
			
			morningListView.setAdapter(morningAdapter);
			afternoonListView.setAdapter(afternoonAdapter);
			
			leftInAnimation = AnimationUtils.loadAnimation(activity, R.anim.listitem_left_in);
			rightInAnimation = AnimationUtils.loadAnimation(activity, R.anim.listitem_right_in);
			leftInAnimation.setDuration(500);
			rightInAnimation.setDuration(500);
			
			loadOnce();

			prevDayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					int dayOfWeek = currentWeekday;
					// Steps back one day with wrap-around: Monday gives (1 - 1 + 6) % 7 + 1 = 7,
					// which is Sunday.
					setWeekday((dayOfWeek - 1 + 6) % 7 + 1);
				}
			});
			nextDayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					int dayOfWeek = currentWeekday;
					// Steps forward one day with wrap-around: Sunday gives (7 - 1 + 1) % 7 + 1 =
					// 1, which is Monday.
					setWeekday((dayOfWeek - 1 + 1) % 7 + 1);
				}
			});
			rootView.findViewById(R.id.add_morning_course).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									// Appends one lesson to the shown day's morning list and sets
									// morningFocusState to 1 so getView moves focus to the new
									// last row.
									Lesson lesson = new Lesson();
									if (getCourseByWeekday(currentWeekday).getMorning() == null) {
										// A null or empty weekday means getCourseByWeekday
										// returned its detached placeholder, so a real Course for
										// the day is added first; otherwise the new list would be
										// set on an object outside courses.
										if(CommonUtils2.isNullOrEmpty(getCourseByWeekday(currentWeekday).getWeekday())){
											Course course = new Course();
											course.setWeekday(Integer.toString(currentWeekday));
											courses.add(course);
										}
										getCourseByWeekday(currentWeekday).setMorning(new ArrayList<Lesson>());
									}
									getCourseByWeekday(currentWeekday).getMorning().add(lesson);
									morningFocusState = 1;
									refreshListHeights();
									morningAdapter.notifyDataSetChanged();
								}
							});
			// Same steps as the morning handler, for the afternoon list and afternoonFocusState.
			rootView.findViewById(R.id.add_afternoon_course).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									Lesson lesson = new Lesson();
									if (getCourseByWeekday(currentWeekday).getAfternoon() == null) {
										if(CommonUtils2.isNullOrEmpty(getCourseByWeekday(currentWeekday).getWeekday())){
											Course course = new Course();
											course.setWeekday(Integer.toString(currentWeekday));
											courses.add(course);
										}
										getCourseByWeekday(currentWeekday)
												.setAfternoon(new ArrayList<Lesson>());
									}
									getCourseByWeekday(currentWeekday).getAfternoon().add(lesson);
									afternoonFocusState = 1;
									refreshListHeights();
									afternoonAdapter.notifyDataSetChanged();
								}
							});
		}

		// These identify the account and the watch user in every request and in the preference
		// keys; Bundle.getInt yields 0 when watch_userid is missing.
		accountKey = UserManager.getInstance().mobile;
		profileId = UserManager.getInstance().userId;
		watchUserId = getArguments().getInt("watch_userid");
		version = "0";
		// Builds the seven-day skeleton and baseline before the request, so the lists have rows to
		// show and a baseline to compare until the response arrives.
		initWeekCourses();
		// The cached version is sent with the request; CourseListListener stores the response's
		// version under the same key on result 1.
		version = PrefsHelper.getPrefs(activity).getString(
				profileId + "courseVersion" + watchUserId, "0");
		TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<GetCourseListRsp>(
				ServerConfig.getCourseListUrl, GetCourseListRsp.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new GetCourseListReq(accountKey, profileId, UserManager
						.getInstance().token, watchUserId, version)))
				.setHttpListener(new CourseListListener());
		LiteHttpHolder.getClient().executeAsync(request);

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(System.currentTimeMillis()));
		int dayOfWeekday = c.get(Calendar.DAY_OF_WEEK);
		// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; (d - 1 + 6) % 7 + 1 turns
		// this into Monday = 1 to Sunday = 7, so Sunday 1 gives 7 and Monday 2 gives 1.
		setWeekday((dayOfWeekday - 1 + 6) % 7 + 1);

		// The cached rootView may still be attached to the container of an earlier call, and a
		// view can have only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);
		return rootView;
	}

	/**
	 * Applies the course-list response and shows the host's progress dialog for the length of the
	 * request.
	 */
	private final class CourseListListener extends AccountErrorListener {
		@Override
		public final void onFailure(HttpException e, Response response) {
			Log.i(TAG, "CourseListener.onFailure");
			showToast(R.string.course_netfail);
			super.onFailure(e, response);
		}

		@Override
		public final void onSuccess(Object t, Response r) {
			// On result 1 the server's list and version are used and cached, on result 0 the
			// cached raw response is parsed instead, and on -1 only a non-empty error message is
			// shown; every non-null response ends by refreshing the empty footers.
			GetCourseListRsp rsp = (GetCourseListRsp) t;
			Log.i(TAG, "CourseListener.onSuccess");
			if (rsp != null) {

				if (rsp.getResult() == 1) {
					// The server list replaces the seven-day skeleton from initWeekCourses, so
					// days it omits are absent until setEditMode or an add button recreates them;
					// getCourseByWeekday returns a placeholder for them meanwhile.
					courses = rsp.getCourses();

					refreshListHeights();
					morningAdapter.notifyDataSetChanged();
					afternoonAdapter.notifyDataSetChanged();

					PrefsHelper.getPrefs(activity).putString(
							profileId + "courseVersion" + watchUserId,
							rsp.getVersion());
					// The raw response text is cached, not the parsed list, so the result-0 branch
					// can parse it back into a GetCourseListRsp.
					PrefsHelper.getPrefs(activity).putString(
							profileId + "course" + watchUserId,
							r.getRequest().getDataParser().getRawString());

					Gson gson = new Gson();
					// The baseline is taken from the list as received, before any edit.
					coursesJson = gson.toJson(courses);
				} else if (rsp.getResult() == -1) {
					if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg()))
						showToast(rsp.getErrMsg());
				} else if (rsp.getResult() == 0) {
					// 课程未更新,使用本地缓存
					String content = PrefsHelper.getPrefs(activity).getString(
							profileId + "course" + watchUserId, null);
					// Reads the response cached under profileId + "course" + watchUserId by an
					// earlier result-1 reply and takes its courses as the live list.
					Gson gson = new Gson();
					GetCourseListRsp courseListRsp = gson.fromJson(content,
							GetCourseListRsp.class);
					courses = courseListRsp.getCourses();

					refreshListHeights();
					morningAdapter.notifyDataSetChanged();
					afternoonAdapter.notifyDataSetChanged();

					coursesJson = gson.toJson(courses);
				}

				updateEmptyViews();
			}
			super.onSuccess(t, r);
		}

		@Override
		public final void onEnd(Response r) {
			Log.i(TAG, "CourseListener.onEnd");
			if (activity != null) {
				activity.hideProgressDialog();
			}
			super.onEnd(r);
		}

		/**
		 * onStart and onEnd pair up to show and hide the host's progress dialog; both check
		 * activity for null first.
		 */
		@Override
		public final void onStart(AbstractRequest request) {
			if (activity != null) {
				activity.showProgressDialog();
			}
			super.onStart(request);
		}
	}

	/**
	 * Row adapter for the shown day's morning lessons; it reads through getCourseByWeekday on
	 * every call, so changing currentWeekday and calling notifyDataSetChanged is enough to switch
	 * days.
	 */
	final class MorningAdapter extends BaseAdapter {
		/**
		 * Shared by all rows of this adapter: getView sets it true while it fills an EditText so
		 * the TextWatcher does not write the bound text back, and false again right after.
		 */
		private boolean ignoreTextChange = true;
		
		@Override
		public final int getCount() {
			// Zero when courses is null or the shown day has no morning list.
			return (courses != null && getCourseByWeekday(currentWeekday)
					.getMorning() != null) ? getCourseByWeekday(currentWeekday)
					.getMorning().size() : 0;
			// 根据星期几返回该星期对应的上午课程的个数
		}

		@Override
		public final Object getItem(int position) {
			return getCourseByWeekday(currentWeekday).getMorning().get(
					position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				final ViewGroup parent) {
			LessonViewHolder holder;
			final int pos = position;
			// A new row gets its view holder and a TextWatcher once; recycled rows keep both and
			// are only rebound below.
			if (convertView == null) {
				holder = new LessonViewHolder();
				convertView = View.inflate(activity,
						R.layout.listitem_course2, null);
				holder.courseNumText = (TextView) convertView
						.findViewById(R.id.txt_course_num);
				holder.lessonEdit = (EditText) convertView
						.findViewById(R.id.et_lesson);
				holder.lessonText = (TextView) convertView
						.findViewById(R.id.txt_lesson);
				holder.chooseButton = (ImageView) convertView
						.findViewById(R.id.iv_choose_lesson);
				holder.lessonEdit.setSelected(true);// 获取焦点
				final LessonViewHolder textHolder = holder;
				holder.lessonEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public final void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public final void afterTextChanged(Editable s) {
						// Copies the typed text without the characters listed below and sets
						// hasSpecialChar when any is dropped; only the stored lesson gets the
						// stripped text, while the field keeps showing what was typed. Example:
						// typing a/b stores ab.
						String text = textHolder.lessonEdit.getText().toString();
						// 去掉特殊字符
						final StringBuilder out = new StringBuilder(); 
						for (int i = 0; i < text.length(); i++) {
							char c2 = text.toCharArray()[i];
							switch (c2) {
							case '\"':
							case '\b':
							case '\t':
							case '\r':
							case '\n':
							case '\'':
							case '\f':
							case '/':
							case '\\':
								hasSpecialChar = true;
								continue;
							default:
								out.append(c2);
							}
						}
						text = out.toString();
						// The tag holds the row's current position, which getView rewrites on
						// every bind because recycled rows move to other positions.
						int pos = (Integer) textHolder.lessonEdit.getTag();// 获得Tag

						Course course = getCourseByWeekday(currentWeekday);
						if (!ignoreTextChange && course != null) {
							ArrayList<Lesson> list = course.getMorning();
							if (list != null) {
								// The bounds check skips rows whose tag points past the end of the
								// list, as can happen right after a deletion.
								if (pos <  list.size() ) {
									Lesson lesson = list.get(pos);
									lesson.setLesson(text);
								}

							}

						}
					}
				});
				holder.lessonEdit.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (LessonViewHolder) convertView.getTag();
			}
			holder.lessonEdit.setTag(position);// 将position保存在EditText的Tag中
			
			if (position % 2 == 0) {
				convertView.setAnimation(leftInAnimation);
			} else {
				convertView.setAnimation(rightInAnimation);
			}
			// The row label is the 1-based position placed between the di and jie strings.
			String courseNumString = getResources().getString(R.string.di)+ (position + 1) + getResources().getString(R.string.jie);
			holder.courseNumText.setText(courseNumString);

			ArrayList<Lesson> lessons = getCourseByWeekday(currentWeekday).getMorning();

			ignoreTextChange = true;
			holder.lessonEdit.setText(lessons.get(position).getLesson());
			ignoreTextChange = false;
			holder.lessonText.setText(lessons.get(position).getLesson());

			// Edit mode shows the EditText and the subject picker; view mode shows only the plain
			// TextView.
			if (isEditing) {
				holder.lessonEdit.setVisibility(View.VISIBLE);
				holder.lessonText.setVisibility(View.GONE);
				holder.chooseButton.setVisibility(View.VISIBLE);
			} else {
				holder.lessonEdit.setVisibility(View.GONE);
				holder.lessonText.setVisibility(View.VISIBLE);
				holder.chooseButton.setVisibility(View.GONE);// 不编辑的视图
				holder.lessonText.setSelected(true);
			}
			// State 1 focuses the last row after an add; state 2 focuses morningFocusPosition
			// after a delete. The states stay set until setEditMode clears them, so later redraws
			// repeat the focus request.
			if (morningFocusState == 1 && position == getCourseByWeekday(currentWeekday).getMorning().size() - 1) {
				holder.lessonEdit.requestFocus();
			} else if (morningFocusState == 2 && position == morningFocusPosition) {
				holder.lessonEdit.requestFocus();
			}
			
			// The delete dialog is built on every long press but shown only in edit mode;
			// returning true consumes the press in both modes.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public final boolean onLongClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String[] items = new String[] { getResources().getString(R.string.delete_course) };

					builder.setCancelable(true);

					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// pos is the position captured when this row was last bound.
								morningFocusState = 2;
							
								ArrayList<Lesson> lessons = getCourseByWeekday(currentWeekday).getMorning();
								if(lessons != null) {
									lessons.remove(pos);
								} else return;
								
								refreshListHeights();
								morningAdapter.notifyDataSetChanged();
								
								// After removal, focus goes to the first blank lesson, or to the
								// last row when none is blank. Example: remaining [Math, "", Art]
								// gives position 1; [Math, Art] also gives 1, as the last row.
								morningFocusPosition = lessons.size() - 1;
								for (int i = 0; i < lessons.size(); i++) {
									if(lessons.get(i).getLesson().equals("")){
										morningFocusPosition = i;
										break;
									}
								}
								updateEmptyViews();
								break;
							}
						}
					});
					
					if (isEditing)
						builder.show();
					return true;
				}
			});
			
			final LessonViewHolder chooseHolder = holder;
			// Picking a subject sets the EditText text, which fires the TextWatcher while
			// ignoreTextChange is false and so stores the subject in the lesson at this row's
			// tagged position.
			holder.chooseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					new AlertDialog.Builder(activity)
					.setTitle(getResources().getString(R.string.select_course))
					.setItems(new String[] {
							getResources().getString(R.string.yuwen),
							getResources().getString(R.string.shuxue),
							getResources().getString(R.string.yingyu),
							getResources().getString(R.string.tiyu),
							getResources().getString(R.string.yinyue),
							getResources().getString(R.string.meishu),
							getResources().getString(R.string.pinde),
							getResources().getString(R.string.zixi) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The which index follows the order of the items array above.
									switch (which) {
									case 0:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yuwen));
										break;
									case 1:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.shuxue));
										break;
									case 2:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yingyu));
										break;
									case 3:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.tiyu));
										break;
									case 4:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yinyue));
										break;
									case 5:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.meishu));
										break;
									case 6:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.pinde));
										break;
									case 7:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.zixi));
										break;
									default:
										break;
									}
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});
			return convertView;
		}
	}

	/**
	 * Same behaviour as MorningAdapter, reading and writing the shown day's afternoon list and
	 * using afternoonFocusState and afternoonFocusPosition.
	 */
	final class AfternoonAdapter extends BaseAdapter {
		private boolean ignoreTextChange = true;
		
		@Override
		public final int getCount() {
			return ((courses != null && (getCourseByWeekday(currentWeekday)
					.getAfternoon() != null))) ? getCourseByWeekday(
					currentWeekday).getAfternoon().size() : 0;
		}

		@Override
		public final Object getItem(int position) {
			return getCourseByWeekday(currentWeekday).getAfternoon().get(
					position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, final ViewGroup parent) {
			final int pos = position;
			LessonViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity,
						R.layout.listitem_course2, null);
				holder = new LessonViewHolder();
				holder.courseNumText = (TextView) convertView.findViewById(R.id.txt_course_num);
				holder.lessonEdit = (EditText) convertView.findViewById(R.id.et_lesson);
				holder.lessonText = (TextView) convertView.findViewById(R.id.txt_lesson);
				holder.chooseButton = (ImageView) convertView.findViewById(R.id.iv_choose_lesson);
				holder.lessonEdit.setSelected(true);// 获取焦点
				final LessonViewHolder textHolder = holder;
				holder.lessonEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public final void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public final void afterTextChanged(Editable s) {
						// Same stripping and write-back as the morning TextWatcher, into the
						// afternoon list.
						String text = textHolder.lessonEdit.getText().toString();
						// 去掉特殊字符
						final StringBuilder out = new StringBuilder(); 
						for (int i = 0; i < text.length(); i++) {
							char c2 = text.toCharArray()[i];
							switch (c2) {
							case '\"':
							case '\b':
							case '\t':
							case '\r':
							case '\n':
							case '\'':
							case '\f':
							case '/':
							case '\\':
								hasSpecialChar = true;
								continue;
							default:
								out.append(c2);
							}
						}
						text = out.toString();
						int pos = (Integer) textHolder.lessonEdit.getTag();// 获得Tag
						
						Course course = getCourseByWeekday(currentWeekday);
						if (!ignoreTextChange && course != null) {
							ArrayList<Lesson> list = course.getAfternoon();
							if (list != null) {
								if (pos <  list.size() ) {
									Lesson lesson = list.get(pos);
									lesson.setLesson(text);
								}
							}
						}
					}
				});
				
				convertView.setTag(holder);
				holder.lessonEdit.setTag(position);
			} else {
				holder = (LessonViewHolder) convertView.getTag();
			}
			// Rewritten on every bind so the TextWatcher of a recycled row targets its new
			// position.
			holder.lessonEdit.setTag(position);// 将position保存在EditText的Tag中
			
			if (position % 2 == 0) {
				convertView.setAnimation(leftInAnimation);
			} else {
				convertView.setAnimation(rightInAnimation);
			}
			
			String courseNumString = getResources().getString(R.string.di) + (position + 1) + getResources().getString(R.string.jie);
			holder.courseNumText.setText(courseNumString);
			
			ArrayList<Lesson> lessons = getCourseByWeekday(currentWeekday).getAfternoon();

			ignoreTextChange = true;
			holder.lessonEdit.setText(lessons.get(position).getLesson());
			ignoreTextChange = false;
			holder.lessonText.setText(lessons.get(position).getLesson());
			
			if (isEditing) {
				holder.lessonEdit.setVisibility(View.VISIBLE);
				holder.lessonText.setVisibility(View.GONE);
				holder.chooseButton.setVisibility(View.VISIBLE);
			} else {
				holder.lessonEdit.setVisibility(View.GONE);
				holder.lessonText.setVisibility(View.VISIBLE);
				holder.chooseButton.setVisibility(View.GONE);
				holder.lessonText.setSelected(true);
			}

			// Focus rules match the morning list: the last row after an add,
			// afternoonFocusPosition after a delete.
			if (afternoonFocusState == 1 && position == lessons.size() - 1) {
				holder.lessonEdit.requestFocus();
			} else if (afternoonFocusState == 2 && position == afternoonFocusPosition) {
				holder.lessonEdit.requestFocus();
			}
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public final boolean onLongClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String[] items = new String[] { getResources().getString(R.string.delete_course) };

					builder.setCancelable(true);

					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									afternoonFocusState = 2;
									
									ArrayList<Lesson> afternoon = getCourseByWeekday(currentWeekday).getAfternoon();
									if(afternoon != null) {
										afternoon.remove(pos);
									}
									
									refreshListHeights();
									afternoonAdapter.notifyDataSetChanged();
									
									// Same focus choice as the morning delete: the first blank
									// lesson, else the last row.
									afternoonFocusPosition = afternoon.size() - 1;
									for (int i = 0; i < afternoon.size(); i++) {
										if(afternoon.get(i).getLesson().equals("")){
											afternoonFocusPosition = i;
											break;
										}
									}
									updateEmptyViews();
								break;
							}
						}
					});
					
					if (isEditing)
						builder.show();
					return true;
				}
			});
			
			final LessonViewHolder chooseHolder = holder;
			holder.chooseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					new AlertDialog.Builder(activity)
					.setTitle(getResources().getString(R.string.select_course))
					.setItems(new String[] {
							getResources().getString(R.string.yuwen),
							getResources().getString(R.string.shuxue),
							getResources().getString(R.string.yingyu),
							getResources().getString(R.string.tiyu),
							getResources().getString(R.string.yinyue),
							getResources().getString(R.string.meishu),
							getResources().getString(R.string.pinde),
							getResources().getString(R.string.zixi) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yuwen));
										break;
									case 1:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.shuxue));
										break;
									case 2:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yingyu));
										break;
									case 3:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.tiyu));
										break;
									case 4:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.yinyue));
										break;
									case 5:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.meishu));
										break;
									case 6:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.pinde));
										break;
									case 7:
										chooseHolder.lessonEdit.setText(getResources().getString(R.string.zixi));
										break;
									default:
										break;
									}
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Caches the four child views of a listitem_course2 row so rebinding avoids findViewById.
	 */
	private final class LessonViewHolder {
		TextView courseNumText;
		TextView lessonText;
		EditText lessonEdit;
		ImageView chooseButton;
	}

	/**
	 * Handles the save request: only result 1 ends edit mode and moves the baseline; failures and
	 * other results keep the fragment in edit mode so the user can save again.
	 */
	private final class SetCourseListener extends AccountErrorListener {
		private boolean pending = false;

		public SetCourseListener() {
		}

		@Override
		public final void onFailure(HttpException e, Response response) {
			super.onFailure(e, response);
			Log.i(TAG, "setCourseListener.onFailure+" + e);
			showToast(R.string.data_netfail);
			// Clearing the host's thirdPageEdited flag means a later save with no changes will not
			// close the activity through the click handler's exit path.
			if (activity != null) {
				activity.thirdPageEdited = false;
				activity.hideProgressDialog();
			}
		}

		@Override
		public final void onStart(AbstractRequest request) {
			if (activity != null) {
				activity.showProgressDialog(true);
			}
			super.onStart(request);
		}

		@Override
		public final void onSuccess(Object t, Response r) {
			BaseRsp rsp = (BaseRsp) t;
			if (rsp != null) {
				Log.i(TAG, "setCourseListener.onSuccess.result:"
						+ rsp.getResult());

				// On acceptance the UI leaves edit mode, which prunes the live list again.
				if (rsp.getResult() == 1) {
					editButtonText.setText(R.string.edit);

					isEditing = false;
					setEditMode(false);
					updateEmptyViews();
					
					if (activity != null) {
						// Sends command 2 for this watch user through CmdSocketService.
						CmdSocketService.startCommand(activity,
								2,
								watchUserId);
						activity.firstPageEdited = false;
					}
					// The saved JSON becomes the new baseline, so an immediate second save with no
					// edits sends nothing.
					coursesJson = pendingCoursesJson;
				} else {
					// Other results show the server's message and keep edit mode and the old
					// baseline.
					showToast(rsp.getErrMsg());
					if (activity != null) {
						activity.thirdPageEdited = false;
						activity.hideProgressDialog();
					}
				}
				super.onSuccess(t, r);
			}
		}

		/**
		 * Only logs the end of the request, plus the response text when the connection succeeded.
		 */
		@Override
		public final void onEnd(Response response) {
			Log.i(TAG, "setCourseListener.onEnd");
			if (response.isConnectSuccess()) {
				Log.i(TAG, "setCourseListener.onEnd():" + response.toString());
			}
			super.onEnd(response);
		}
	}
}
