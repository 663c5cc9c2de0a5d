/*
 * Lets the user view and edit a weekly schedule of 168 hour cells, laid out as 24 rows by 7 day
 * columns. The schedule arrives in the "pir_period" intent extra as one hex value per day, comma
 * separated, where a set bit h means hour h is on. loadPirPeriod decodes it into the slots list,
 * the single model that GridAdapter reads and that onTouch (through paintSlot) and selectAll
 * write. Drag edits work only after the edit button is pressed. Pressing it again encodes the
 * slots with savePirPeriod, stores the string in default shared preferences, returns it as the
 * "result" extra and finishes.
 */
package com.privaria.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.BaseActivity;
import com.privaria.utils.DensityUtil;
import com.privaria.widget.DragSelectGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class SetPirPeriodActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private ImageView backButton;
	private TextView editButton;
	private ImageView selectButton;
	private DragSelectGridView gridView;
	private View hourLayout;

	private GridAdapter gridAdapter;
	/**
	 * Pixel height of one cell, computed once by GridAdapter.getView from the grid's measured
	 * height; -1 means not yet computed.
	 */
	private int gridItemHeight = -1;
	/**
	 * Pixels lost by truncating the cell height, summed over 24 rows and applied once as bottom
	 * padding on hourLayout; -1 until set.
	 */
	private int bottomPadding = -1;
	/**
	 * Grid index painted last in the current gesture, so repeated move events over the same cell
	 * do nothing; -1 means none.
	 */
	private int lastTouchedIndex = -1;

	/**
	 * Filled with exactly 168 entries by loadPirPeriod; entry h * 7 + d is hour h of day d,
	 * matching slotIndexTable[d][h].
	 */
	private List<HourSlot> slots = new ArrayList<HourSlot>();

	private boolean editMode = false;
	private boolean allSelected = false;

	// One row per day: the grid positions of its 24 hours in the 7-column grid
	private final int[][] slotIndexTable = {
			{ 0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84, 91, 98, 105, 112, 119, 126, 133, 140, 147, 154, 161 },
			{ 1, 8, 15, 22, 29, 36, 43, 50, 57, 64, 71, 78, 85, 92, 99, 106, 113, 120, 127, 134, 141, 148, 155, 162 },
			{ 2, 9, 16, 23, 30, 37, 44, 51, 58, 65, 72, 79, 86, 93, 100, 107, 114, 121, 128, 135, 142, 149, 156, 163 },
			{ 3, 10, 17, 24, 31, 38, 45, 52, 59, 66, 73, 80, 87, 94, 101, 108, 115, 122, 129, 136, 143, 150, 157, 164 },
			{ 4, 11, 18, 25, 32, 39, 46, 53, 60, 67, 74, 81, 88, 95, 102, 109, 116, 123, 130, 137, 144, 151, 158, 165 },
			{ 5, 12, 19, 26, 33, 40, 47, 54, 61, 68, 75, 82, 89, 96, 103, 110, 117, 124, 131, 138, 145, 152, 159, 166 },
			{ 6, 13, 20, 27, 34, 41, 48, 55, 62, 69, 76, 83, 90, 97, 104, 111, 118, 125, 132, 139, 146, 153, 160, 167 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joins the shared stack; onDestroy removes it again.
		SettingActivity.activityStack.add(this);
		setContentView(R.layout.activity_set_pir_period);
		// The model must exist before initViews builds the adapter, which reads slots for its
		// count.
		loadPirPeriod();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every occurrence of this activity; the i-- keeps the element that shifts into
		// slot i from being skipped.
		for (int i = 0; i < SettingActivity.activityStack.size(); i++) {
			if (SettingActivity.activityStack.get(i) == this) {
				SettingActivity.activityStack.remove(i);
				i--;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends it without a result, so edits not saved through the edit button
		// are dropped.
		finish();
	}

	private void loadPirPeriod() {
		// All 168 cells start unselected, and stay that way when the extra is missing or empty.
		for (int i = 0; i < 168; i++) {
			slots.add(new HourSlot());
		}

		String pirPeriod = getIntent().getStringExtra("pir_period");
		if (TextUtils.isEmpty(pirPeriod)) {
			return;
		}

		String[] hexs = pirPeriod.split(",");

		// Row r of the extra is day r. Example: "800001" gives the 24-digit binary 1000...0001,
		// which after reversal selects hours 0 and 23 of that day.
		for (int row = 0; row < hexs.length; row++) {
			int hexInteger = Integer.parseInt(hexs[row], 16);
			// toBinaryString drops leading zeros, so hours above the highest set bit are not
			// visited and keep their false start value.
			String binaryValue = Integer.toBinaryString(hexInteger);

			String hexValue = Integer.toHexString(hexInteger);
			char[] temp = binaryValue.toCharArray();
			int i = temp.length - 1;
			// Reverses the digits so temp[col] holds bit col, making the least significant bit
			// hour 0.
			for (int j = 0; j < i; i--, j++) {
				char swap = temp[j];
				temp[j] = temp[i];
				temp[i] = swap;
			}

			for (int col = 0; col < temp.length; col++) {
				char is = temp[col];
				int index = slotIndexTable[row][col];
				if (is == '1') {
					slots.get(index).selected = true;
				} else {
					slots.get(index).selected = false;
				}
			}
		}
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.set_pir_period_back);
		editButton = (TextView) findViewById(R.id.set_pir_period_edit);
		selectButton = (ImageView) findViewById(R.id.set_pir_period_select);
		gridView = (DragSelectGridView) findViewById(R.id.view_set_pir_period_grid);
		hourLayout = findViewById(R.id.hour_layout);

		// Every touch goes to onTouch, which checks editMode before acting.
		gridView.setOnTouchListener(this);
		gridView.setClipToPadding(true);
		gridAdapter = new GridAdapter(gridView);
		gridView.setAdapter(gridAdapter);
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		this.gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Records the time of each touch or key event in SettingActivity's shared static field.
		SettingActivity.lastInteractTime = System.currentTimeMillis();
		Log.d("VEyes_SetPirPeriodActivity",
				"## onUserInteraction, sLastInteract >> " + SettingActivity.lastInteractTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_pir_period_back:
			finish();
			break;
		case R.id.set_pir_period_edit:
			// Entering edit mode shows the select-all button and relabels this button to save;
			// leaving edit mode saves and closes the screen.
			editMode = !editMode;
			if (editMode) {
				editButton.setText(getString(R.string.alarm_period_save));
				selectButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setText(getString(R.string.alarm_period_edit));
				selectButton.setVisibility(View.GONE);

				Intent intent = new Intent();
				// savePirPeriod both persists the string and supplies it to the caller.
				intent.putExtra("result", savePirPeriod());
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.set_pir_period_select:
			// The icon switches to the opposite action, so after selecting all it offers to clear
			// all.
			allSelected = !allSelected;
			if (allSelected) {
				selectButton.setImageDrawable(getDrawable(R.drawable.btn_clear_all));
			} else {
				selectButton.setImageDrawable(getDrawable(R.drawable.btn_choose_all));
			}
			selectAll(allSelected);

			break;
		default:
			break;
		}
	}

	private String savePirPeriod() {
		StringBuffer pirPeriod = new StringBuffer("");
		for (int j = 0; j < 7; j++) {
			char[] temp = new char[24];
			// Hour i goes to position 23 - i, the inverse of loadPirPeriod's reversal, so hour 0
			// becomes the least significant bit.
			for (int i = 0; i < 24; i++) {
				int index = slotIndexTable[j][i];
				if (slots.get(index).selected) {
					temp[23 - i] = '1';
				} else {
					temp[23 - i] = '0';
				}
			}
			String binaryStr = new String(temp);
			// Always 6 hex digits, since the bit string is always 24 characters.
			String hexStr = encodeBinaryToHex(binaryStr);

			// Strip leading zeros of the hex value
			String newHexStr = "0";
			// The first non-zero digit, at position i, keeps the last 6 - i digits, and an
			// all-zero day stays "0". Example: only hour 0 selected gives "000001", which becomes
			// "1".
			for (int i = 0; i < hexStr.length(); i++) {
				char c = hexStr.charAt(i);
				if (c == '0') {
					continue;
				} else {
					char[] newhexstr = new char[6 - i];
					for (int k = 0; k < newhexstr.length; k++) {
						newhexstr[k] = hexStr.charAt(i + k);
					}
					newHexStr = new String(newhexstr);
					break;
				}
			}
			pirPeriod.append(newHexStr + ",");
			Log.e("VEyes_SetPirPeriodActivity",
					"binaryStr:" + binaryStr + ",hexStr:" + hexStr + ",newHexStr:" + newHexStr);

		}
		// Drops the trailing comma, leaving seven values such as "0,0,ffffff,0,0,0,0" when all of
		// day 2 is selected.
		pirPeriod = pirPeriod.deleteCharAt(pirPeriod.length() - 1);
		Log.e("VEyes_SetPirPeriodActivity", "value:" + pirPeriod);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("pir_period", pirPeriod.toString());
		editor.apply();

		return pirPeriod.toString();
	}

	/**
	 * Returns null for null, empty, or input whose length is not a multiple of 4. Otherwise each
	 * 4-bit group becomes one lowercase hex digit, e.g. "1010" becomes "a".
	 */
	private String encodeBinaryToHex(String temp) {
		if (temp == null || temp.equals("") || temp.length() % 4 != 0) {
			return null;
		}
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < temp.length() / 4; i++) {
			String v = temp.substring(i * 4, i * 4 + 4);
			int valueInt = Integer.parseInt(v, 2);
			value.append(Integer.toHexString(valueInt));
		}

		return value.toString();
	}

	/**
	 * Sets every slot to the same value; notifyDataSetChanged then makes the adapter rebind the
	 * visible cells with their new colors.
	 */
	private void selectAll(boolean selected) {
		if (selected) {
			Iterator<HourSlot> iterator = slots.iterator();
			while (iterator.hasNext()) {
				iterator.next().selected = true;
			}
		} else {
			Iterator<HourSlot> iterator = slots.iterator();
			while (iterator.hasNext()) {
				iterator.next().selected = false;
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Value a drag writes into every cell it crosses. ACTION_DOWN sets it to the opposite of the
	 * first cell's state, so a drag that starts on a selected cell clears cells.
	 */
	private boolean dragSelectValue = true;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the grid's own touch handling never runs, and
		// outside edit mode touches do nothing at all.
		if (!editMode) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		int deviceWidth = gridView.getWidth();
		int hourHeight = gridView.getHeight();

		// Row is y scaled to 24 rows and column is x scaled to 7 columns. Example: on a 700 x 480
		// grid, a touch at x 250, y 50 gives row 2, column 2, index 16, which is hour 2 of day 2.
		int index = (int) (y * 24.0F / hourHeight) * 7 + (int) (x * 7.0F / deviceWidth);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new gesture forgets the previous cell, so its first cell is always painted.
			lastTouchedIndex = -1;
			if (index >= 0 && index < 168) {
				dragSelectValue = !slots.get(index).selected;
			}
		}

		// Skips indexes outside 0 to 167 and the cell painted last.
		if (index < gridAdapter.getCount() && index != lastTouchedIndex && index >= 0 && index < 168) {
			paintSlot(index);
			lastTouchedIndex = index;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			lastTouchedIndex = -1;
		}

		return true;
	}

	/**
	 * Writes dragSelectValue to the model and recolors the grid child at that index if one exists;
	 * otherwise the color shows when the adapter next binds that cell.
	 */
	private void paintSlot(int index) {
		HourSlot slot = slots.get(index);
		View item;
		if (slot != null) {
			slot.selected = dragSelectValue;
			item = gridView.getChildAt(index);
			if (item != null) {
				View view = item.findViewById(R.id.view_set_pir_period_grid_item);
				if (dragSelectValue) {
					view.setBackgroundColor(getResources().getColor(R.color.special_color));
				} else {
					view.setBackgroundColor(getResources().getColor(R.color.normal_background_color));
				}
			}
		}
	}

	private class HourSlot {
		boolean selected = false;
	}

	/**
	 * Binds each slot to a cell view and colors the cell by its selected flag.
	 */
	private class GridAdapter extends BaseAdapter {
		DragSelectGridView gridView;

		GridAdapter(DragSelectGridView gridView) {
			this.gridView = gridView;
		}

		@Override
		public int getCount() {
			return slots.size();
		}

		@Override
		public Object getItem(int position) {
			return slots.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(SetPirPeriodActivity.this)
						.inflate(R.layout.view_set_pir_period_item, parent, false);
				holder = new GridItemHolder();
				holder.itemView = convertView.findViewById(R.id.view_set_pir_period_grid_item);
				// Cells stay non-clickable so they do not consume touches, leaving them to the
				// grid's listener.
				holder.itemView.setClickable(false);
				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}
			// Cell height is the grid height minus 23 one-dp gaps, divided by 24. Example: a 1000
			// px grid with 1 dp = 2 px gives 954 / 24 = 39.75, so cells are 39 px and the 0.75 px
			// lost per row becomes 18 px of bottom padding.
			if (gridItemHeight == -1) {
				final int gridHeight = gridView.getHeight();
				// Before layout the height is 0, so -1 stays as the height, which LayoutParams
				// reads as MATCH_PARENT.
				if (gridHeight > 0) {
					float realHeight = (gridHeight - DensityUtil.dip2px(gridView.getContext(), 1.0F) * 23.0F) / 24.0F;
					gridItemHeight = (int) realHeight;
					if (bottomPadding == -1) {
						bottomPadding = (int) ((realHeight - gridItemHeight) * 24.0F);
						hourLayout.setPadding(16, 0, 16, bottomPadding);
					}

				}
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemView.getLayoutParams();
			params.height = gridItemHeight;
			boolean selected = slots.get(position).selected;
			if (selected) {
				holder.itemView.setBackgroundColor(getResources().getColor(R.color.special_color));
			} else {
				holder.itemView.setBackgroundColor(getResources().getColor(R.color.normal_background_color));
			}
			return convertView;
		}

		class GridItemHolder {
			View itemView;
		}
	}

}
