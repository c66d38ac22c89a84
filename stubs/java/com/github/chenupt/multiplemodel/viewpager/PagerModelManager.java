// Stands in for chenupt's multiplemodel PagerModelManager (not served by a registry): the list of
// pages (fragment + title) that a ModelPagerAdapter shows. Only the members the app calls.
package com.github.chenupt.multiplemodel.viewpager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PagerModelManager {
    final List<Fragment> fragments = new ArrayList<Fragment>();
    final List<String> titles = new ArrayList<String>();

    public PagerModelManager addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        return this;
    }
}
