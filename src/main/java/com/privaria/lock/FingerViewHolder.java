/*
 * Looks up the finger text view once when a row is first inflated.
 */
package com.privaria.lock;

import android.view.View;
import android.widget.TextView;

import com.pelvevan.veyes.R;

class FingerViewHolder {
	public TextView fingerText;

	public FingerViewHolder(View view) {
		fingerText = (TextView) view.findViewById(R.id.finger);
	}
}
