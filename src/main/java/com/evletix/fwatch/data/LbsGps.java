/*
 * Holds one location fix: latitude, longitude, precision, time, type, position, start and end
 * times, and a list of MoreTime entries for extra time spans. When co_type is 0 or unset, getLat
 * and getLng convert the stored coordinates from GPS through the AMap CoordinateConverter on every
 * call; otherwise they return the stored values. The converter gets its context from
 * FWApplication.getAppContext, so that context must be available before these getters run.
 */
package com.evletix.fwatch.data;

import android.content.Context;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.fwatch.FWApplication;

import java.util.ArrayList;

public class LbsGps  implements HttpParamModel {
    /**
     * Source coordinate type that getLat and getLng pass to convert.
     */
    public final static CoordinateConverter.CoordType COORD_TYPE = CoordinateConverter.CoordType.GPS;
    
	/**
	 * Values for type. getType falls back to 3, which is LBS_TYPE_UNKNOWN, when no type was set.
	 */
	public final static int LBS_TYPE_WIFI = 0;
	public final static int LBS_TYPE_GPS = 1;
	public final static int LBS_TYPE_BS = 2;
	public final static int LBS_TYPE_UNKNOWN = 3;
	
	public final static int MAP_TYPE = 1;
	
	public static class MoreTime  implements HttpParamModel {
		
		private String more_start_time;
		private String more_end_time;
		private int more_position;
		private Integer precision;

		public String getMore_end_time() {
			return more_end_time;
		}

		public int getMore_position() {
			return more_position;
		}

		public String getMore_start_time() {
			return more_start_time;
		}

		public Integer getPrecision() {
			return precision;
		}

		public void setMore_end_time(String more_end_time) {
			this.more_end_time = more_end_time;
		}

		public void setMore_position(int more_position) {
			this.more_position = more_position;
		}

		public void setMore_start_time(String more_start_time) {
			this.more_start_time = more_start_time;
		}

		public void setPrecision(Integer precision) {
			this.precision = precision;
		}

	}

	private Integer co_type;
	private Double lat;
	private Double lgp;
	private String loc_time; // 定位时间
	private Integer precision;
	private Integer max_precision;
	private int position;
	private String start_time;
	private String end_time;
	private ArrayList<MoreTime> more_times;
	private Integer type;
	
	/**
	 * Parses precision with Integer.valueOf, so a null or non-numeric string throws
	 * NumberFormatException. lat and lgp are kept as given.
	 */
	public LbsGps(Double lat, Double lgp, String precision, String time) {
		this.lat = lat;
		this.lgp = lgp;
		this.precision = Integer.valueOf(precision);
		this.loc_time = time;
	}

	/**
	 * Builds a new converter on every call, sets the source type and point, and returns the
	 * converted point. getLat and getLng each call it once, so reading both coordinates runs two
	 * conversions.
	 */
	private LatLng convert(LatLng coordinate, CoordinateConverter.CoordType type) {
	    Context context = FWApplication.getAppContext();
	    CoordinateConverter converter = new CoordinateConverter(context);
	    
	    // 待转换坐标类型
	    converter.from(type);
	    
	    // 待转换坐标点 LatLng类型
	    converter.coord(coordinate);
	    
	    // 执行转换操作
	    LatLng desLatLng = converter.convert();
	    
	    return desLatLng;
	}
	
	public Integer getCo_type() {
		return co_type != null ? co_type : 0;
	}

	public String getEnd_time() {
		return end_time;
	}

	public Double getLat() {
		// A null co_type counts as 0 through getCo_type, so unset entries are converted. lat and
		// lgp must both be non-null here, because they are unboxed into the LatLng.
		if (getCo_type() == 0) {
			LatLng coordinate = convert(new LatLng(lat, lgp), COORD_TYPE);
			return coordinate.latitude;
		}
		return lat;
	}

	public Double getLng() {
		if (getCo_type() == 0) {
			LatLng coordinate = convert(new LatLng(lat, lgp), COORD_TYPE);
			return coordinate.longitude;
		}
		return lgp;
	}

	public Integer getMaxPrecision() {
		return max_precision;
	}

	public ArrayList<MoreTime> getMoreTimes() {
		// Creates and stores an empty list on first access, so entries a caller adds are kept.
		if(more_times == null) {
			more_times =  new ArrayList<MoreTime>();
		}
		
		return more_times;
	}

	public int getPosition() {
		return position;
	}

	public Integer getPrecision() {
		return precision == null ? 0 : precision;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getTime() {
		return loc_time;
	}

	public Integer getType() {
		return type == null ? 3 : type;
	}
	
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public void setLat(String lat) {
		// Parses with Double.valueOf, so a null or non-numeric string throws. setLng works the
		// same way.
		this.lat = Double.valueOf(lat);
	}

	public void setLng(String lgp) {
		this.lgp = Double.valueOf(lgp);
	}

	public void setMaxPrecision(Integer max_precision) {
		this.max_precision = max_precision;
	}

	public void setMoreTime(ArrayList<MoreTime> more_times) {
		this.more_times = more_times;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public void setTime(String time) {
		this.loc_time = time;
	}
}
