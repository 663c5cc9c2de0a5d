/*
 * Feeds a list view with one row per string, each row showing that string in a single text view.
 * The caller replaces the data through setCards, which triggers a redraw. Rows are recycled by
 * keeping a CardViewHolder in each row's tag.
 */
package com.privaria.lock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevan.veyes.R;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends BaseAdapter {
	private List<String> cards = new ArrayList<String>();
	private Context context;

	public CardListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the given list itself rather than a copy, and a null list reads as zero rows.
	 */
	public void setCards(List<String> cards) {
		this.cards = cards;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cards == null ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards == null ? null : cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so an id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.card_item, null);
			viewHolder = new CardViewHolder();
			viewHolder.cardText = (TextView) convertView.findViewById(R.id.card);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CardViewHolder) convertView.getTag();
		}
		viewHolder.cardText.setText(cards.get(position));
		return convertView;
	}
}
