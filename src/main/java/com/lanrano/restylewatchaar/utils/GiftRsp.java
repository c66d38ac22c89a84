/*
 * Holds the fields of a gift response as plain values with one getter and setter pair each.
 * GiftListener casts a successful result to this type, and implementing HttpParamModel marks it as
 * a LiteHttp parameter model.
 */
package com.lanrano.restylewatchaar.utils;

import com.litesuits.http.request.param.HttpParamModel;

public class GiftRsp implements HttpParamModel {

  /**
   * Field names keep their underscore form as they stand. Ints start at 0 and user_nick at null
   * until a setter or the library fills them, so an unset field reads as zero or null.
   */
  int gift_star_count;
  int gift_today;
  int gift_today_user;
  int gift_total;
  int status;
  int step_today;
  String user_nick;

  public int getGift_star_count() {
    return gift_star_count;
  }

  public void setGift_star_count(int gift_star_count) {
    this.gift_star_count = gift_star_count;
  }

  public int getGift_today() {
    return gift_today;
  }

  public void setGift_today(int gift_today) {
    this.gift_today = gift_today;
  }

  public int getGift_today_user() {
    return gift_today_user;
  }

  public void setGift_today_user(int gift_today_user) {
    this.gift_today_user = gift_today_user;
  }

  public int getGift_total() {
    return gift_total;
  }

  public void setGift_total(int gift_total) {
    this.gift_total = gift_total;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStep_today() {
    return step_today;
  }

  public void setStep_today(int step_today) {
    this.step_today = step_today;
  }

  public String getUser_nick() {
    return user_nick;
  }

  public void setUser_nick(String user_nick) {
    this.user_nick = user_nick;
  }
}
