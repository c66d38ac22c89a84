/*
 * Holds one weekday's timetable as morning and afternoon lists of Lesson entries. Cloning gives
 * the copy its own lists.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class Course  implements HttpParamModel, Cloneable {
	public static class Lesson  implements HttpParamModel, Cloneable {
		
		private static final long serialVersionUID = 1L;
		private String lesson;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return (Lesson)super.clone();
		}
	
		
		/**
		 * Replaces a null lesson with an empty string and stores it, so later calls and the field
		 * itself also see "".
		 */
		public String getLesson() {
			return this.lesson == null ? this.lesson = "" : this.lesson;
		}

		public void setLesson(String lesson) {
			this.lesson = lesson;
		}
	}

	private ArrayList<Lesson> morning;
	private ArrayList<Lesson> afternoon;
	private String weekday;

	/**
	 * Clones the Course and gives the copy its own morning and afternoon lists, so adding or
	 * removing lessons in one does not affect the other. The Lesson objects themselves are shared,
	 * since ArrayList.clone copies only references. Both lists must be non-null, or this throws
	 * NullPointerException.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		Course course = (Course)super.clone();
		course.morning = (ArrayList<Lesson>)morning.clone();
		course.afternoon = (ArrayList<Lesson>)afternoon.clone();
		return course;
	}
	
	public ArrayList<Lesson> getAfternoon() {
		return afternoon;
	}

	public ArrayList<Lesson> getMorning() {
		return morning;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setAfternoon(ArrayList<Lesson> afternoon) {
		this.afternoon = afternoon;
	}

	public void setMorning(ArrayList<Lesson> morning) {
		this.morning = morning;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

}
