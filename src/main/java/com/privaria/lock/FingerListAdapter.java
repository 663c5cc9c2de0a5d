/*
 * Fills a list view with fingerprint rows, one string per row. A null list counts as zero rows.
 * Recycled rows reuse the FingerViewHolder stored in their tag.
 */
package com.privaria.lock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvevan.veyes.R;

import java.util.ArrayList;
import java.util.List;

public class FingerListAdapter extends BaseAdapter {
	private List<String> fingers = new ArrayList<String>();
	private Context context;

	public FingerListAdapter(Context context) {
		this.context = context;
	}

	public void setFingers(List<String> fingers) {
		this.fingers = fingers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fingers == null ? 0 : fingers.size();
	}

	@Override
	public Object getItem(int position) {
		return fingers == null ? null : fingers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FingerViewHolder viewHolder;
		if (convertView == null) {
			// Inflates without a parent, and the view lookup happens once per new row in the
			// holder's constructor; recycled rows take the else branch.
			convertView = LayoutInflater.from(context).inflate(R.layout.finger_item, null);
			viewHolder = new FingerViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FingerViewHolder) convertView.getTag();
		}
		viewHolder.fingerText.setText(fingers.get(position));
		return convertView;
	}
}
