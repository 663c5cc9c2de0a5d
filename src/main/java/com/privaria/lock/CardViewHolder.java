/*
 * Holds a row's text view so a recycled row skips the lookup.
 */
package com.privaria.lock;

import android.widget.TextView;

class CardViewHolder {
	public TextView cardText;
}
