/*
 * Feeds a grid with one image per ChatContact. Each cell's image is looked up as a drawable whose
 * resource name equals the contact's name field.
 */
package com.evletix.fwatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatContact;

import java.util.List;

/**
 * 表情面板一页的适配器：每项显示名为 name 的表情图片。
 */
public class FaceAdapter extends BaseAdapter {

	private Context context;
	private List<ChatContact> faces;
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<ChatContact> faces) {
		this.context = context;
		this.faces = faces;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return faces.size();
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.griditem_face, null);
		}
		ImageView faceView = (ImageView) convertView.findViewById(R.id.iv_face);
		ChatContact face = faces.get(position);
		// getIdentifier returns 0 when no drawable has that name, and setImageResource(0) then
		// leaves the cell without an image. The lookup by name runs on every getView call.
		int resId = context.getResources().getIdentifier(face.name, "drawable",
				context.getPackageName());
		faceView.setImageResource(resId);
		return convertView;
	}
}
