package com.lanrano.restylewatchaar.utils;

import org.json.JSONObject;

public final class JsonUtils {


  /**
   * 返回String值
   *
   * @param jsonObject json对象
   * @param name 属性名
   * @return 如果属性值不为null或者“null”则返回改值，反之返回null
   */
  public static String getStringOrNull(JSONObject jsonObject, String name) {
    String value = null;
    try {
      // isNull is true for a missing key and for JSON null, so both return null. Other errors are
      // swallowed too.
      if (!jsonObject.isNull(name)) {
        value = jsonObject.getString(name);
      }
    } catch (Exception ignored) {
    }
    return value;
  }

  /**
   * 返回int值
   *
   * @param jsonObject json对象
   * @param name 属性名
   * @return 如果属性值不为null或者“null”则返回改值，反之返回0
   */
  public static int getIntOrZero(JSONObject jsonObject, String name) {
    int value = 0;
    try {
      // A value getInt cannot convert throws, is swallowed and leaves 0.
      if (!jsonObject.isNull(name)) {
        value = jsonObject.getInt(name);
      }
    } catch (Exception ignored) {

    }
    return value;
  }
}
