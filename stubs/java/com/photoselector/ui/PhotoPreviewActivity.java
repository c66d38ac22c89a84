// Stand-in for the photo picker library's com.photoselector.ui.PhotoPreviewActivity: pages through the
// pictures of the extra "photos" (list of PhotoModel), starting at the extra "position", with
// "n/total" in the title bar. Pictures can be zoomed; a tap shows or hides the title bar.
package com.photoselector.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPreviewActivity extends Activity {
    private List<PhotoModel> photos = new ArrayList<PhotoModel>();
    private TextView indexText;
    private View titleBar;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photoselector_activity_preview);
        Bundle extras = getIntent().getExtras();
        int position = 0;
        if (extras != null) {
            if (extras.getSerializable("photos") != null) {
                photos = (List<PhotoModel>) extras.getSerializable("photos");
            }
            position = extras.getInt("position", 0);
        }
        titleBar = findViewById(R.id.photoselector_title_bar);
        indexText = (TextView) findViewById(R.id.photoselector_tv_index);
        findViewById(R.id.photoselector_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.photoselector_pager);
        pager.setAdapter(new PreviewAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                showIndex(page);
            }
        });
        if (position >= 0 && position < photos.size()) {
            pager.setCurrentItem(position, false);
        }
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int page) {
        indexText.setText(photos.isEmpty() ? "0/0" : getString(R.string.photoselector_index, page + 1, photos.size()));
    }

    private final class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(PhotoPreviewActivity.this);
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            Pictures.show(image, photos.get(position).getOriginalPath(), max);
            PhotoViewAttacher attacher = new PhotoViewAttacher(image);
            attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    titleBar.setVisibility(titleBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            image.setTag(attacher);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((PhotoViewAttacher) view.getTag()).cleanup();
            container.removeView(view);
        }
    }
}
