/*
 * Response that holds two AppSubject lists, ads and subjects, next to the BaseRsp result code and
 * error message. Each getter returns its stored list as is, and that list is null when it was
 * never set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppSubject;

import java.util.ArrayList;

public class AppCommListRsp extends BaseRsp {
    private ArrayList<AppSubject> ads;
    private ArrayList<AppSubject> subjects;
    public ArrayList<AppSubject> getAds() {
        return ads;
    }
    public ArrayList<AppSubject> getSubjects() {
        return subjects;
    }

    public void setAds(ArrayList<AppSubject> arrayList) {
        this.ads = arrayList;
    }
    public void setSubjects(ArrayList<AppSubject> arrayList) {
        this.subjects = arrayList;
    }
}
