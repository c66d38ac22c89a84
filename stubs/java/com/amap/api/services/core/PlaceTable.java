// Part of the AMap search stand-in (not an AMap class): the small local table of cities and places
// that the stand-in GeocodeSearch and PoiSearch answer from, in the map's coordinate frame.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PlaceTable {

    /** A city: province, name, centre. */
    public static final class City {
        public final String province;
        public final String name;
        final double lat;
        final double lng;

        City(String province, String name, double lat, double lng) {
            this.province = province;
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** A point farther than this from every city centre lies in no known city. */
    private static final double CITY_RANGE_METRES = 80000;

    private static final City[] CITIES = {
            new City("浙江省", "杭州市", 30.2741, 120.1551),
            new City("北京市", "北京市", 39.9042, 116.4074),
            new City("上海市", "上海市", 31.2304, 121.4737),
            new City("广东省", "深圳市", 22.5431, 114.0579),
            new City("广东省", "广州市", 23.1291, 113.2644),
    };

    // name, latitude, longitude, city, district, address, type
    private static final Object[][] PLACES = {
            {"西湖风景名胜区", 30.2450, 120.1470, "杭州市", "西湖区", "龙井路1号", "风景名胜"},
            {"断桥残雪", 30.2588, 120.1513, "杭州市", "西湖区", "北山街", "风景名胜"},
            {"杭州动物园", 30.2195, 120.1460, "杭州市", "西湖区", "虎跑路40号", "风景名胜"},
            {"西溪国家湿地公园", 30.2700, 120.0700, "杭州市", "西湖区", "天目山路518号", "风景名胜"},
            {"浙江大学玉泉校区", 30.2635, 120.1235, "杭州市", "西湖区", "浙大路38号", "学校"},
            {"浙江大学紫金港校区", 30.3045, 120.0860, "杭州市", "西湖区", "余杭塘路866号", "学校"},
            {"杭州市学军小学", 30.2760, 120.1400, "杭州市", "西湖区", "学院路", "学校"},
            {"杭州市天长小学", 30.2520, 120.1720, "杭州市", "上城区", "开元路", "学校"},
            {"杭州站", 30.2438, 120.1821, "杭州市", "上城区", "环城东路1号", "交通设施"},
            {"杭州东站", 30.2910, 120.2130, "杭州市", "上城区", "天城路1号", "交通设施"},
            {"杭州萧山国际机场", 30.2350, 120.4340, "杭州市", "萧山区", "机场大道", "交通设施"},
            {"武林广场", 30.2717, 120.1641, "杭州市", "拱墅区", "武林广场", "购物"},
            {"湖滨银泰", 30.2568, 120.1650, "杭州市", "上城区", "延安路258号", "购物"},
            {"杭州市民中心", 30.2455, 120.2108, "杭州市", "上城区", "解放东路18号", "政府机构"},
            {"杭州图书馆", 30.2450, 120.2090, "杭州市", "上城区", "解放东路58号", "文化场馆"},
            {"杭州市第一人民医院", 30.2515, 120.1680, "杭州市", "上城区", "浣纱路261号", "医疗"},
            {"阿里巴巴滨江园区", 30.1905, 120.1905, "杭州市", "滨江区", "网商路699号", "公司企业"},
            {"天安门广场", 39.9031, 116.3976, "北京市", "东城区", "东长安街", "风景名胜"},
            {"北京站", 39.9029, 116.4270, "北京市", "东城区", "毛家湾胡同甲13号", "交通设施"},
            {"北京大学", 39.9869, 116.3059, "北京市", "海淀区", "颐和园路5号", "学校"},
            {"中关村", 39.9830, 116.3150, "北京市", "海淀区", "中关村大街", "购物"},
            {"人民广场", 31.2304, 121.4737, "上海市", "黄浦区", "人民大道", "风景名胜"},
            {"上海虹桥站", 31.1945, 121.3200, "上海市", "闵行区", "申贵路1500号", "交通设施"},
            {"东方明珠", 31.2397, 121.4998, "上海市", "浦东新区", "世纪大道1号", "风景名胜"},
            {"深圳北站", 22.6095, 114.0294, "深圳市", "龙华区", "致远中路28号", "交通设施"},
            {"世界之窗", 22.5360, 113.9730, "深圳市", "南山区", "深南大道9037号", "风景名胜"},
            {"广州塔", 23.1064, 113.3245, "广州市", "海珠区", "阅江西路222号", "风景名胜"},
    };

    private static final List<PoiItem> POIS = new ArrayList<PoiItem>();

    static {
        for (Object[] p : PLACES) {
            POIS.add(new PoiItem(new LatLonPoint((Double) p[1], (Double) p[2]), (String) p[0], (String) p[5],
                    (String) p[3], (String) p[4], (String) p[6]));
        }
    }

    private PlaceTable() {
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    /** The city whose centre is nearest the point, or null if none is in range. */
    public static City cityAt(double lat, double lng) {
        City best = null;
        double bestDistance = CITY_RANGE_METRES;
        for (City c : CITIES) {
            double d = distance(lat, lng, c.lat, c.lng);
            if (d <= bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Places in the given city, nearest the point first (the whole table if city is null). */
    public static List<PoiItem> nearest(final double lat, final double lng, String city) {
        List<PoiItem> list = new ArrayList<PoiItem>();
        for (PoiItem p : POIS) {
            if (city == null || sameCity(city, p.getCityName())) {
                list.add(p);
            }
        }
        Collections.sort(list, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                return Double.compare(distanceTo(a, lat, lng), distanceTo(b, lat, lng));
            }
        });
        return list;
    }

    public static double distanceTo(PoiItem p, double lat, double lng) {
        return distance(lat, lng, p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());
    }

    /**
     * Places whose name, address or district holds the keyword and whose type holds the type (an
     * empty type takes any). With cityLimit only the city's places are given, otherwise the city's
     * places come first.
     */
    public static List<PoiItem> search(String keyword, String type, String city, boolean cityLimit) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<PoiItem> inCity = new ArrayList<PoiItem>();
        List<PoiItem> others = new ArrayList<PoiItem>();
        for (PoiItem p : POIS) {
            boolean match = k.length() > 0 && (p.getTitle().toLowerCase(Locale.ROOT).contains(k)
                    || p.getSnippet().toLowerCase(Locale.ROOT).contains(k) || p.getAdName().contains(k));
            if (match && type != null && type.length() > 0) {
                match = p.getTypeDes().contains(type);
            }
            if (!match) {
                continue;
            }
            if (city == null || city.length() == 0 || sameCity(city, p.getCityName())) {
                inCity.add(p);
            } else if (!cityLimit) {
                others.add(p);
            }
        }
        inCity.addAll(others);
        return inCity;
    }

    /** "杭州" and "杭州市" name the same city. */
    static boolean sameCity(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static String strip(String city) {
        String c = city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }
}
