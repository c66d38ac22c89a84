// Stand-in for the photo picker library's com.photoselector.ui.PhotoSelectorActivity: lists the
// pictures on the device (MediaStore, else the picture files on external storage), lets the user
// tick some, and returns them in tick order as the Serializable extra "photos" (ArrayList of
// PhotoModel) with RESULT_OK. "Preview" shows the ticked ones in PhotoPreviewActivity.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PhotoSelectorActivity extends Activity {
    private final List<String> pictures = new ArrayList<String>();
    private final LinkedHashSet<String> chosen = new LinkedHashSet<String>();
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(60);
    private PictureAdapter adapter;
    private Button doneButton;
    private Button previewButton;
    private TextView emptyText;
    private int thumbSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photoselector_activity_selector);
        thumbSize = getResources().getDimensionPixelSize(R.dimen.photoselector_item_size);
        doneButton = (Button) findViewById(R.id.photoselector_btn_done);
        previewButton = (Button) findViewById(R.id.photoselector_btn_preview);
        emptyText = (TextView) findViewById(R.id.photoselector_empty);
        GridView grid = (GridView) findViewById(R.id.photoselector_grid);
        adapter = new PictureAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = pictures.get(position);
                if (!chosen.remove(path)) {
                    chosen.add(path);
                }
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        findViewById(R.id.photoselector_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", chosenModels());
                setResult(RESULT_OK, new Intent().putExtras(bundle));
                finish();
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos", chosenModels());
                bundle.putInt("position", 0);
                CommonUtils.launchActivity(PhotoSelectorActivity.this, PhotoPreviewActivity.class, bundle);
            }
        });
        updateButtons();
        // The storage is read off the main thread; the grid fills when it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> found = Pictures.list(PhotoSelectorActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pictures.clear();
                        pictures.addAll(found);
                        emptyText.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "photoselector-scan").start();
    }

    private ArrayList<PhotoModel> chosenModels() {
        ArrayList<PhotoModel> models = new ArrayList<PhotoModel>();
        for (String path : chosen) {
            models.add(new PhotoModel(path));
        }
        return models;
    }

    private void updateButtons() {
        doneButton.setEnabled(!chosen.isEmpty());
        previewButton.setEnabled(!chosen.isEmpty());
        doneButton.setText(chosen.isEmpty() ? getString(R.string.photoselector_done)
                : getString(R.string.photoselector_done_count, chosen.size()));
    }

    private final class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.photoselector_item_photo, parent, false);
            String path = pictures.get(position);
            Bitmap thumb = thumbs.get(path);
            if (thumb == null) {
                thumb = Pictures.decode(path, thumbSize);
                if (thumb != null) {
                    thumbs.put(path, thumb);
                }
            }
            ((ImageView) view.findViewById(R.id.photoselector_item_image)).setImageBitmap(thumb);
            ((CheckBox) view.findViewById(R.id.photoselector_item_check)).setChecked(chosen.contains(path));
            return view;
        }
    }
}
