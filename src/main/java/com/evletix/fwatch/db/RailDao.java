/*
 * Stores circular areas (a name, a centre latitude and longitude, and a radius) and attention
 * records in the SQLite database built by RailDbHelper. Every read is scoped to one watch user and
 * to the app user that UserManager holds at call time. open() must run before any static method,
 * because it puts the writable database into the static database field that every query and insert
 * uses. addRail reads the stored areas through queryRails and inserts only after the count, name
 * and overlap checks pass, using haversineDistance for the overlap test. insertAttentions writes
 * attention records in one batch, and queryAttentionState and queryAttentions read them back.
 */
package com.evletix.fwatch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.AttentionRecord;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.player.util.ToastUtil;

import java.util.ArrayList;

public final class RailDao {
    /**
     * Shared by all instances and all static methods, and null until open() runs, so calling a
     * query first ends in a NullPointerException.
     */
    public static SQLiteDatabase database;
	public Context context;
	private RailDbHelper helper;
	public RailDao(Context cxt) {
		context = cxt;
	}

	private static double toRadians(double degree) {
		return Math.PI * degree / 180.0;
	}

	// Great-circle distance in metres; the long division drops the fractional part
	public static double haversineDistance(double lon1, double lat1,
			double lon2, double lat2) {
		// This is Earth's radius in metres (the WGS84 equatorial value), so the result is in
		// metres; each point's arguments come longitude first, then latitude.
		double earthRadius = 6378137;

		double radLato1, radLato2, a, b, dist, rtn;
		radLato1 = toRadians(lat1);
		radLato2 = toRadians(lat2);
		a = radLato1 - radLato2;
		b = toRadians(lon1) - toRadians(lon2);
		// This is the haversine formula: a and b are the latitude and longitude differences in
		// radians, and dist is the central angle, which multiplied by the radius gives the arc
		// length.
		dist = 2
				* Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLato1) * Math.cos(radLato2)
						* Math.pow(Math.sin(b / 2), 2)));

		rtn = dist * earthRadius;
		// Example: rtn 1234.56789 rounds to 12345679, and long division by 10000 gives 1234,
		// returned as 1234.0.
		return Math.round(rtn * 10000.0) / 10000L;
	}

	/**
	 * Returns a RailInfo with default fields when no row matches. If several rows share the
	 * name, the last row read wins. Radius and coordinates are stored as text and parsed back
	 * here.
	 */
	public static RailInfo queryRail(Integer watchUserId, String railName) {
        RailInfo rail = new RailInfo();
		String[] columns = { "watch_userid", "app_userid", "rail_name",
				"radius", "address", "railid", "lat", "lng" };
		// The same watch id yields different rows for different logged-in app users.
		Integer appUserId = UserManager.getInstance().userId;
		Cursor cursor = database.query("rail", columns,
				"watch_userid=? and app_userid=? and rail_name = ?",
                new String[]{
                        watchUserId.toString(), appUserId.toString(),
                        railName
                }, null, null, null);
		while (cursor.moveToNext()) {
			// Every column is read as a string and converted, because RailDbHelper declares these
			// columns varchar, so ids and coordinates come back as text.
			rail.watchUserId = Integer.valueOf(cursor.getString(0));
			rail.appUserId = Integer.valueOf(cursor.getString(1));
			rail.railName = cursor.getString(2);
            rail.radius = cursor.getString(3);
			rail.address = cursor.getString(4);
			rail.railId = cursor.getString(5);
			rail.lat = Double.parseDouble(cursor.getString(6));
			rail.lng = Double.parseDouble(cursor.getString(7));
		}
		cursor.close();
		return rail;
	}

	/**
	 * Builds one new RailInfo per matching row, in cursor order, and returns an empty list when
	 * nothing matches.
	 */
	public static ArrayList<RailInfo> queryRails(Integer watchUserId) {
        ArrayList<RailInfo> railList = new ArrayList<>();
		String[] columns = { "watch_userid", "app_userid", "rail_name",
				"radius", "address", "railid", "lat", "lng" };
		Integer appUserId = UserManager.getInstance().userId;
		Cursor cursor = database.query("rail", columns,
				"watch_userid=? and app_userid=?",
                new String[]{
                        watchUserId.toString(), appUserId.toString()
                }, null, null, null);
		while (cursor.moveToNext()) {
            RailInfo rail = new RailInfo();
			rail.watchUserId = Integer.valueOf(cursor.getString(0));
			rail.appUserId = Integer.valueOf(cursor.getString(1));
			rail.railName = cursor.getString(2);
            rail.radius = cursor.getString(3);
			rail.address = cursor.getString(4);
			rail.railId = cursor.getString(5);
			rail.lat = Double.parseDouble(cursor.getString(6));
			rail.lng = Double.parseDouble(cursor.getString(7));
            railList.add(rail);
		}
		cursor.close();
		return railList;
	}

	/**
	 * The insert is compiled once and rebound for each record inside one transaction, so either
	 * all records are written or, if any bind or insert throws, none are.
	 */
	public static void insertAttentions(ArrayList<AttentionRecord> attentionList) {
		SQLiteStatement statement = database
				.compileStatement("insert into attention(watch_userid,app_userid,type,start_time,end_time,rail_name,watch_name,insert_time,key)"
						+ " values(?,?,?,?,?,?,?,?,?)");
		database.beginTransaction();
		try {
		for (AttentionRecord attented : attentionList) {
			statement.bindString(1, attented.watchId.toString());
			statement.bindString(2, attented.appId.toString());
			statement.bindString(3, attented.type);
			// A null start time is stored as an empty string rather than as null.
			if (attented.startTime == null) {

				statement.bindString(4, "");
			} else {
				statement.bindString(4, attented.startTime);
			}
			statement.bindString(5, attented.endTime);
			statement.bindString(6, attented.railName);
			statement.bindString(7, attented.watchName);
			statement.bindString(8, attented.insertTime);
			statement.bindString(9, attented.key);
			statement.executeInsert();
		}
		// This line is reached only when every row was inserted; if it is skipped, endTransaction
		// in the finally block rolls the whole batch back.
		database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			statement.close();
		}
	}

	/**
	 * Reads the rows newest insert_time first (compared as text, since the column is varchar) and
	 * answers from the first row whose type is "0" (false) or "1" (true). Rows with any other type
	 * are skipped, and null means no such row exists; for example, types read as "2", "1", "0"
	 * return true.
	 */
	public static Boolean queryAttentionState(Integer watchUserId,String railName) {
		Boolean result = null;
		String[] columns = { "type" };
		Integer appUserId = UserManager.getInstance().userId;
		Cursor cursor = database.query("attention", columns,"watch_userid=? and app_userid=? and rail_name=? ",
                new String[]{
                        watchUserId.toString(),appUserId.toString(),railName
                }, null, null, "insert_time desc");
		while (cursor.moveToNext()) {
			if (cursor.getString(0).equals("0")) {
				cursor.close();
				result = false;
				return result;
			} else if (cursor.getString(0).equals("1")) {
				cursor.close();
				result = true;
				return result;
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the records ordered by end_time descending (compared as text), without those that
	 * lack a start time and with at most one record for each key.
	 */
	public static ArrayList<AttentionRecord> queryAttentions(Integer watchUserId) {
        ArrayList<AttentionRecord> attentionList = new ArrayList<>();
		String[] columns = { "watch_userid", "app_userid", "type", "start_time",
				"end_time", "rail_name", "watch_name" };
		Integer appUserId = UserManager.getInstance().userId;
		Cursor cursor = database.query("attention", columns,
				"watch_userid=? and app_userid=?",
                new String[]{
                        watchUserId.toString(),appUserId.toString()
                }, null, null, "end_time desc");
		while (cursor.moveToNext()) {
            AttentionRecord attentionRecord = new AttentionRecord(Integer.valueOf(cursor.getString(0)),
                    Integer.valueOf(cursor.getString(1)), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            attentionRecord.watchName = cursor.getString(6);
            attentionList.add(attentionRecord);
		}
		// drop records without a start time
		for (int i = 0; i < attentionList.size(); i++) {
			if (CommonUtils2.isNullOrEmpty(attentionList.get(i).startTime)) {
				attentionList.remove(i);
				// Stepping back re-checks the element that shifted into slot i; for [a, b, c] with
				// a and b empty, both are removed before c is reached.
				i--;
			}
		}

		ArrayList<AttentionRecord> resultList = new ArrayList<AttentionRecord>();

		// keep only the first record for each key
		for (AttentionRecord attentionRecord : attentionList) {
			// isFind stays true when no kept record has this key yet, so the first record in
			// end_time order wins.
			boolean isFind = true;
			for (AttentionRecord findAttentionRecord : resultList) {
				if (findAttentionRecord.key.equals(attentionRecord.key)) {
					isFind = false;
					break;
				}
			}

			if (isFind) {
				resultList.add(attentionRecord);
			}
		}
		cursor.close();
		return resultList;
	}

	/**
	 * Calling this again replaces the static handle that every static method uses.
	 */
	public final RailDao open() {
		helper = new RailDbHelper(context);

		database = helper.getWritableDatabase();
		Logger.logInfo("NewRailDb", "open1");
		return this;
	}

	/**
	 * Returns true only when the row was inserted. With five or more stored rails, a null or empty
	 * name, a name equal to a stored one, or a centre closer than the two radii combined, it shows
	 * a toast and returns false without writing; the first failing stored rail ends the loop.
	 */
	public final boolean addRail(RailInfo rail, Integer watchUserId) {
		boolean isInsertSucess = false;
		ArrayList<RailInfo> rails = queryRails(watchUserId);
        if (rails.size() >= 5) {
			ToastUtil.show(context,"最多只能设置五个围栏。");
			isInsertSucess = false;
		} else if (rail.getRailName() == null
				|| rail.getRailName().equals("")) {
			ToastUtil.show(context,"围栏名不能为空。");
			isInsertSucess = false;
		} else {

			for (int i = 0; i < rails.size(); i++) {
				double distance = haversineDistance(rails.get(i).lng,
                        rails.get(i).lat,
						rail.lng, rail.lat);
                // The distance is truncated and both radii are parsed as integers, so radius text
                // must be a whole number. Example: radii "100" and "200" with centres 250.7 m
                // apart give 250 < 300, so the rail is rejected.
                int disInt = (int) distance;
                int rangeInt = Integer.parseInt
                        (rails.get(i).getRadius());
				int addRangeInt = Integer.parseInt(rail.getRadius());
				int otherDis = rangeInt + addRangeInt;
				if (rail.getRailName().equals(
                        rails.get(i).getRailName())) {
					ToastUtil.show(context,"围栏名字重复，无法添加。");
					return isInsertSucess;
				} else if (disInt < otherDis) {
					ToastUtil.show(context,"围栏存在重叠，无法添加。");
					return isInsertSucess;
				}
			}
			// address is declared NOT NULL, so a null address becomes an empty string.
			if (rail.getAddress() == null) {
				rail.address = "";
			}
			// railid is not put, so its autoincrement key assigns it. The stored ids come from the
			// rail object; the watchUserId parameter only selects the rails checked above.
			ContentValues cv = new ContentValues();
			cv.put("watch_userid", rail.watchUserId);
			cv.put("app_userid", rail.appUserId);
			cv.put("rail_name", rail.getRailName());
			cv.put("radius", rail.getRadius());
			cv.put("address", rail.getAddress());
			cv.put("lat", rail.lat);
			cv.put("lng", rail.lng);
			synchronized (this) {
				database.beginTransaction();
				try {
					// insertOrThrow raises on failure; the catches turn that into a toast, two log
					// lines and a false result. The transaction commits only if
					// setTransactionSuccessful ran.
					database.insertOrThrow("rail", null, cv);
					database.setTransactionSuccessful();
					isInsertSucess = true;
				} catch (SQLiteConstraintException e) {
					isInsertSucess = false;
					ToastUtil.show(FWApplication.getAppContext(),"插入数据库失败");
					Logger.writeLogToFile("DbInsert", e.toString());
					Logger.writeLogToFile("DbInsert", e.getMessage());
				} catch (Exception e) {
					isInsertSucess = false;
					ToastUtil.show(FWApplication.getAppContext(),"插入数据库失败");
					Logger.writeLogToFile("DbInsert", e.toString());
					Logger.writeLogToFile("DbInsert", e.getMessage());
				} finally {
					database.endTransaction();
				}
			}
		}
		return isInsertSucess;
	}
}
