/*
 * Edits one time-windowed lock password on a device through the cloud connection, and creates a
 * new one when no existing record arrives in the launching intent. The record is one
 * underscore-joined string: start date, end date, start time, end time, weekday bit flags, use
 * count, six-character password and name. populateFromIntent splits it into the date labels, time
 * pickers, weekday map and use-count label. submitPassword validates the inputs and rebuilds the
 * string for CloudUtil.handleLockNormalPw. The reply comes back as an EventBus CloudEvent, and the
 * submitting flag and OK button stay locked until that reply or a validation failure.
 */
package com.privaria.lock;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvevan.veyes.R;
import com.privaria.VEyesApplication;
import com.privaria.calendarview.bean.CalendarDay;
import com.privaria.calendarview.listener.OnDaySingleChooseListener;
import com.privaria.calendarview.listener.OnPagerChangeListener;
import com.privaria.calendarview.utils.CalendarDefaults;
import com.privaria.calendarview.weiget.CalendarView;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudUtil;
import com.privaria.fragment.ListPicker;
import com.privaria.gallery.GalleryUtil;
import com.privaria.utils.ChannelConfig;
import com.privaria.utils.DateUtils;
import com.privaria.widget.PasswordView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Holds all form state in fields shared by the click handlers, the calendar popup, the use-count
 * picker and the cloud reply handler. A Handler message sends a device wakeup every 20 seconds
 * while the screen is in the foreground.
 */
public class LockSetNormalPwActivity extends Activity implements OnClickListener {

	private static final String TAG = "LockSetNormalPwActivity";

	private TextView beginDateText;
	private TextView endDateText;
	private View separatorLine;
	private EditText nameEdit;
	private EditText passwordEdit;
	private ImageView showPasswordIcon;
	private ImageView showPassword2Icon;
	private ImageView shareIcon;
	private Button deleteButton;
	private TimePicker beginTimePicker;
	private TimePicker endTimePicker;
	private TextView sunText;
	private TextView monText;
	private TextView tuesText;
	private TextView wedText;
	private TextView thurText;
	private TextView friText;
	private TextView satText;
	private ImageView sundayIcon;
	private ImageView monIcon;
	private ImageView tuesIcon;
	private ImageView wedIcon;
	private ImageView thursdayIcon;
	private ImageView fridayIcon;
	private ImageView saturdayIcon;
	private View okButton;
	private PasswordView passwordView;
	private LinearLayout showLayout;

	/**
	 * True when the calendar popup was opened from the start-date label, false for the end-date
	 * label; onSingleChoose reads it to decide which label receives the picked day.
	 */
	private boolean beginDateSelected = true;
	/**
	 * Starts true and is not reassigned in this class, so the OK button takes the submit branch
	 * and submitPassword keeps the chosen use count.
	 */
	private boolean newPasswordMode = true;

	/**
	 * Set on the first OK tap and cleared on each validation failure or error reply, so only one
	 * request is in flight at a time.
	 */
	private boolean submitting = false;
	private boolean showEditPassword;
	private boolean showCipher = false;
	/**
	 * Existing record from the intent extra "oldpw", or null/empty when creating; its parts at
	 * indexes 6 and 7 are the password and name.
	 */
	private String oldPassword;
	private String deviceId;
	private String userId;
	/**
	 * Weekday selection keyed 0 (Sunday) to 6 (Saturday); key i maps to bit i of the flag field in
	 * the record.
	 */
	private Map<Integer, Boolean> dayStates = new HashMap<Integer, Boolean>();
	/**
	 * Current date as year, month, day ints, used for the default labels and the calendar's
	 * starting month.
	 */
	private int[] today = CalendarDefaults.getCurrentDate();
	private TextView calendarCenterText;
	private CalendarView calendarView;
	private View calendarLeftButton;
	private View calendarRightButton;
	private PopupWindow calendarPopup = null;
	/**
	 * Selected use-count picker position, where 0 means unlimited and 1 to 10 are literal counts.
	 */
	private int repeatCount = 0;
	private TextView useTimeValueText;
	private RelativeLayout repeatRow;
	private int submitType = 0;
	private TextView titleText;
	private ScrollView scrollView;
	/**
	 * Set while the use-count picker page is open so the back key closes that page instead of
	 * leaving the activity.
	 */
	private boolean repeatPageOpen = false;
	private TextView levelDetailsText;
	private ListPicker listPicker;
	private View listLayout;
	/**
	 * Marks that the pending cloud request is a deletion, so a success reply shows the deletion
	 * dialog instead of the saved dialog.
	 */
	private boolean deleteRequested = false;

	/**
	 * Message 1 is a self-rescheduling device wakeup loop; onCreate starts it, onResume restarts
	 * it and onPause stops it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Drops any queued copy first so repeated starts from onCreate and onResume
					// never leave two loops running.
					removeMessages(1);
					CloudUtil.getInstance().wakeup(deviceId, userId, 30);
					// Reschedules itself, so one wakeup goes out every 20 seconds until onPause
					// removes message 1.
					sendMessageDelayed(obtainMessage(1),
									20 * 1000);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_set_normal_pw);
		// Registered before any request can be sent, so the cloud reply handler below can receive
		// replies to submit and delete.
		EventBus.getDefault().register(this);
		initViews();
		try {
			// Must run after initViews because it writes into the views; a malformed record, such
			// as one with fewer than eight parts, throws, shows the decode-error toast and closes
			// the screen.
			populateFromIntent();
		} catch (Exception e2) {
			e2.printStackTrace();
			VEyesApplication.showToast(R.string.lock_set_normal_pw_decode_data_error);
			finish();
		}
		userId = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"userid", "");
		// First wakeup after 100 ms; the handler only checks msg.what, so the arg1 value plays no
		// part.
		handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 100);
	}

	@Override
	public void onBackPressed() {
		// The back key first closes the use-count picker and saves its choice through
		// hideRepeatPicker before the activity can be left.
		if (listLayout.getVisibility() == View.VISIBLE) {
			hideRepeatPicker();
			repeatPageOpen = false;
			return;
		}
		if (repeatPageOpen) {
			repeatPageOpen = false;
			return;
		}
		// Unregistered here as well as in onDestroy before the activity finishes.
		EventBus.getDefault().unregister(this);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the wakeup loop after a pause; the hasMessages check keeps the first call after
		// onCreate from adding a second loop.
		if (!handler.hasMessages(1)) {
			handler.sendEmptyMessageDelayed(1,
					20 * 1000);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops wakeups while the screen is not visible.
		handler.removeMessages(1);
		// Any view's window token works for hiding the keyboard; the OK button is used here.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(okButton.getWindowToken(), 0);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Fills the form either from the record in the "oldpw" extra or with defaults (today, 00:00 to
	 * 23:59, every day, unlimited uses). Index errors and number-format errors are thrown to
	 * onCreate.
	 */
	private void populateFromIntent() throws Exception {
		Intent intent = getIntent();
		oldPassword = intent.getStringExtra("oldpw");
		deviceId = intent.getStringExtra("deviceid");
		if (ChannelConfig.debugOn) {
			Log.d(TAG, "mDeviceId:" + deviceId);
		}
		if (!TextUtils.isEmpty(oldPassword)) {
			shareIcon.setVisibility(View.VISIBLE);
			// Parts: 0 start yyyyMMdd, 1 end yyyyMMdd, 2 start HHmm, 3 end HHmm, 4 weekday flags,
			// 5 use count, 6 password, 7 name.
			String[] parts = oldPassword.split("_");
			// Reformats yyyyMMdd into the yyyy-MM-dd label form that onClick and submitPassword
			// split on "-".
			beginDateText.setText(parts[0].substring(0, 4) + "-" + parts[0].substring(4, 6) + "-"
					+ parts[0].substring(6, 8));
			endDateText.setText(parts[1].substring(0, 4) + "-" + parts[1].substring(4, 6) + "-"
					+ parts[1].substring(6, 8));
			// TimePicker setHour/setMinute exist from API 23; older releases use the
			// setCurrentHour/setCurrentMinute pair. For example "0905" gives hour 9 and minute 5.
			if (Build.VERSION.SDK_INT >= 23) {
				beginTimePicker.setHour(Integer.valueOf(parts[2].substring(0, 2)));
				beginTimePicker.setMinute(Integer.valueOf(parts[2].substring(2, 4)));
				endTimePicker.setHour(Integer.valueOf(parts[3].substring(0, 2)));
				endTimePicker.setMinute(Integer.valueOf(parts[3].substring(2, 4)));
			} else {
				beginTimePicker.setCurrentHour(Integer.valueOf(parts[2].substring(0, 2)));
				beginTimePicker.setCurrentMinute(Integer.valueOf(parts[2].substring(2, 4)));
				endTimePicker.setCurrentHour(Integer.valueOf(parts[3].substring(0, 2)));
				endTimePicker.setCurrentMinute(Integer.valueOf(parts[3].substring(2, 4)));
			}
			// Binary digits are reversed so that string index i is bit i; flags 10 give "1010",
			// reversed "0101", which selects Monday (1) and Wednesday (3).
			String dayMsg = new StringBuffer(Integer.toBinaryString(Integer.valueOf(parts[4]))).reverse().toString();

			// All seven keys are cleared first because the binary string is shorter than seven
			// digits whenever the high days are off, and refreshWeekViews and submitPassword
			// expect every key.
			dayStates.put(0, false);
			dayStates.put(1, false);
			dayStates.put(2, false);
			dayStates.put(3, false);
			dayStates.put(4, false);
			dayStates.put(5, false);
			dayStates.put(6, false);

			for (int i = 0; i < dayMsg.length(); i++) {
				if (dayMsg.charAt(i) == '1') {
					dayStates.put(i, true);
				} else {
					dayStates.put(i, false);
				}
			}
			refreshWeekViews();
			// Negative counts are special values: -2 is shown as the unlimited label, any other
			// negative as "0", and both reset the picker position to 0.
			int countValue = Integer.valueOf(parts[5]);
			repeatCount = (countValue < 0) ? 0 : countValue;
			useTimeValueText.setText((countValue < 0) ? countValue == -2 ? getString(R.string.countless) : "0" : ""
					+ countValue);
			passwordEdit.setText(parts[6]);
			// Feeds the stored password into the digit view one character at a time, since
			// submitPassword reads the password from this view.
			for (int i = 0; i < parts[6].length(); i++) {
				passwordView.append(String.valueOf(parts[6].charAt(i)));
			}
			nameEdit.setText(parts[7]);
			// Delete is offered only when an existing record was loaded.
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			shareIcon.setVisibility(View.GONE);
			// Today's parts are not zero-padded, so this label can read like 2-digit-free
			// "yyyy-M-d"; later parsing uses Integer.valueOf on each part, so both forms work.
			beginDateText.setText(today[0] + "-" + today[1] + "-" + today[2]);
			endDateText.setText(today[0] + "-" + today[1] + "-" + today[2]);
			if (Build.VERSION.SDK_INT >= 23) {
				beginTimePicker.setHour(0);
				beginTimePicker.setMinute(0);
				endTimePicker.setHour(23);
				endTimePicker.setMinute(59);
			} else {
				beginTimePicker.setCurrentHour(0);
				beginTimePicker.setCurrentMinute(0);
				endTimePicker.setCurrentHour(23);
				endTimePicker.setCurrentMinute(59);
			}
			// A new password starts active on every weekday.
			dayStates.put(0, true);
			dayStates.put(1, true);
			dayStates.put(2, true);
			dayStates.put(3, true);
			dayStates.put(4, true);
			dayStates.put(5, true);
			dayStates.put(6, true);
			refreshWeekViews();
			// Position 0 is unlimited, which submitPassword sends as -2.
			repeatCount = 0;
			useTimeValueText.setText(getString(R.string.countless));
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	private void initViews() {
		deleteButton = (Button) findViewById(R.id.lock_set_bt_del);
		shareIcon = (ImageView) findViewById(R.id.share_iv);
		deleteButton.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap claims the submit slot; a second tap before the slot is released
				// shows a toast and disables the button until a failure path sets it clickable
				// again.
				if (!submitting) {
					submitting = true;
				} else {
					VEyesApplication.showToast(R.string.lock_set_do_not_send_twice);
					okButton.setClickable(false);
					return;
				}
				// submitType records 0 when creating and 1 when replacing an existing record.
				if (newPasswordMode) {
					if (TextUtils.isEmpty(oldPassword)) {
						submitType = 0;
					} else {
						submitType = 1;
					}
					try {
						submitPassword();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// With no existing record there is nothing to send, so the screen just closes.
					if (TextUtils.isEmpty(oldPassword)) {
						finish();
					} else {
						submitType = 2;
						try {
							submitPassword();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		showLayout = (LinearLayout) findViewById(R.id.lock_set_ll_show);
		titleText = (TextView) findViewById(R.id.lock_set_title);
		scrollView = (ScrollView) findViewById(R.id.lock_set_sl);
		// Each init method looks up its own views; populateFromIntent relies on all of them being
		// set here.
		initPasswordViews();
		initNameViews();
		initTimePickers();
		initWeekViews();
		initDateViews();
		initRepeatViews();

	}

	private void initPasswordViews() {
		passwordView = (PasswordView) findViewById(R.id.lock_set_pd);
		// These callbacks only write debug logs; the password is read later through
		// passwordView.getPassword().
		passwordView.setPasswordListener(new PasswordView.PasswordChangeListener() {
			@Override
			public void onTextChanged(String changeText) {
				if (ChannelConfig.debugOn) {
					Log.d(TAG, "changeText");
				}
			}

			@Override
			public void onComplete() {
				if (ChannelConfig.debugOn) {
					Log.d(TAG, "passwordComplete");
				}
			}

			@Override
			public void onPasswordInput(String password, boolean recycle) {
				if (ChannelConfig.debugOn) {
					Log.d(TAG, "isComplete = " + recycle);
				}
			}
		});
		showPassword2Icon = (ImageView) findViewById(R.id.lock_set_iv_show_pw2);
		showPassword2Icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips between showing the digits and masking them; cipher mode is
				// enabled when showCipher is false.
				showCipher = !showCipher;
				if (showCipher) {
					showPassword2Icon.setImageDrawable(getResources().getDrawable(R.drawable.show_password_icon));
					passwordView.setCipherEnable(!showCipher);
				} else {
					showPassword2Icon.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_icon));
					passwordView.setCipherEnable(!showCipher);
				}
				if (ChannelConfig.debugOn) {
					Log.d(TAG, "password shown: " + showCipher);
				}
			}
		});
	}

	private void initRepeatViews() {
		repeatRow = (RelativeLayout) findViewById(R.id.lock_set_rl_num);
		useTimeValueText = (TextView) findViewById(R.id.lock_set_tv_use_time_value);
		repeatRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 0 is passed to the ListPicker, whose getItems ignores the type and always
				// returns the use-count list.
				showRepeatPicker(0);
			}
		});
		listLayout = findViewById(R.id.lock_set_list_layout);
		listPicker = (ListPicker) getFragmentManager().findFragmentById(R.id.lock_set_list_fragment);
		levelDetailsText = (TextView) findViewById(R.id.lock_set_level_details);
		// Choosing an item closes the picker, and hideRepeatPicker reads the checked position as
		// the new use count.
		listPicker.setListener(new ListPicker.PickerListener() {

			@Override
			public void onItemSelected(int position, int id) {
				hideRepeatPicker();
			}

			@Override
			public String[] getItems(int type) {
				// The item list comes from one resource string split on "|"; its position order
				// must match repeatCount, so position 0 is the unlimited entry.
				return getResources().getString(R.string.array_lock_set_use_time).split("\\|");
			}
		});
	}

	private void initNameViews() {
		nameEdit = (EditText) findViewById(R.id.lock_set_et_name);
		passwordEdit = (EditText) findViewById(R.id.lock_set_et_pw);
		showPasswordIcon = (ImageView) findViewById(R.id.lock_set_iv_show_pw);
		showPasswordIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the text field between plain and masked display and moves the cursor to
				// the end, since changing the transformation method can reset the selection.
				showEditPassword = !showEditPassword;
				if (showEditPassword) {
					showPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.show_password_icon));
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					// Places the cursor after the last character, for example at 6 for a six-digit
					// password.
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
				} else {
					showPasswordIcon.setImageDrawable(getResources().getDrawable(R.drawable.hide_password_icon));
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
				}
			}
		});
	}

	private void initDateViews() {
		beginDateText = (TextView) findViewById(R.id.lock_set_tv_begin_time);
		endDateText = (TextView) findViewById(R.id.lock_set_tv_end_time);
		separatorLine = (View) findViewById(R.id.lock_set_seperate_line);
		beginDateText.setOnClickListener(this);
		endDateText.setOnClickListener(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The calendar layout is inflated once and reused by the popup every time a date label is
		// tapped.
		View viewCalendar = inflater.inflate(R.layout.layout_calendar, null, false);
		// This local shadows the separatorLine field: tapping the calendar's bottom line closes
		// the popup, while the field is the anchor the popup drops below.
		View separatorLine = viewCalendar.findViewById(R.id.layout_calendar_bottom_line);
		separatorLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDatePopup();
			}
		});
		separatorLine.setBackground(getResources().getDrawable(R.color.transparent));
		// Width -1 is MATCH_PARENT; height is 310 dp converted to pixels.
		calendarPopup = new PopupWindow(viewCalendar, -1, GalleryUtil.dpToPx(this, 310.0F));

		calendarPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		calendarPopup.setOutsideTouchable(true);
		calendarPopup.setFocusable(true);
		calendarPopup.setAnimationStyle(R.style.popmenu_animation);

		calendarCenterText = (TextView) viewCalendar.findViewById(R.id.calendarCenter);
		calendarCenterText.setOnClickListener(this);
		calendarView = (CalendarView) viewCalendar.findViewById(R.id.calendar);
		// Days can be picked from 1970 to 2049; the visible month and selected day start at today
		// and are reset from the label text on each open.
		calendarView.setStartEndDate("1970.1", "2049.12").setDisableStartEndDate("1970.1.1", "2049.12.31")
				.setInitDate(today[0] + "." + today[1]).setSingleDate(today[0] + "." + today[1] + "." + today[2])
				.init();
		calendarLeftButton = (View) viewCalendar.findViewById(R.id.calendarLeft);
		calendarRightButton = (View) viewCalendar.findViewById(R.id.calendarRight);
		calendarLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarView.lastMonth();
			}
		});
		calendarRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.nextMonth();
			}
		});
		calendarCenterText.setText(today[0] + "." + today[1]);
		calendarView.setOnSingleChooseListener(new OnDaySingleChooseListener() {
			@Override
			public void onSingleChoose(View view, CalendarDay data) {
				// Only days of type 1 are acted on; taps on other day types leave the labels
				// unchanged.
				if (data.getType() == 1) {
					calendarCenterText.setText(data.getDate()[0] + "." + data.getDate()[1]);

					dismissDatePopup();
					// The deprecated Date constructor takes years since 1900 and a zero-based
					// month, hence the -1900 and -1; the label is written in the
					// DateUtils.dateFormat pattern.
					Date mDate = new Date(data.getDate()[0] - 1900, data.getDate()[1] - 1, data.getDate()[2]);
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (ChannelConfig.debugOn) {
						Log.d(TAG, "get date msg:" + format.format(mDate));
					}
					// beginDateSelected was set by the label tap that opened this popup.
					if (beginDateSelected) {
						beginDateText.setText(DateUtils.formatDate(DateUtils.dateFormat, mDate));
					} else {
						endDateText.setText(DateUtils.formatDate(DateUtils.dateFormat, mDate));
					}
				}
			}
		});
		calendarView.setOnPagerChangeListener(new OnPagerChangeListener() {
			@Override
			public void onPagerChanged(int[] date) {
				calendarCenterText.setText(date[0] + "." + date[1]);
			}
		});
	}

	private void initTimePickers() {
		beginTimePicker = (TimePicker) findViewById(R.id.lock_set_tp_begin);
		endTimePicker = (TimePicker) findViewById(R.id.lock_set_tp_end);
		// 24-hour display matches the HHmm fields of the record, where hours run 0 to 23.
		beginTimePicker.setIs24HourView(true);
		endTimePicker.setIs24HourView(true);
		// Blocking focus on the pickers' children keeps their number fields from taking keyboard
		// focus.
		beginTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		endTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void initWeekViews() {
		monText = (TextView) findViewById(R.id.lock_set_tv_mon);
		tuesText = (TextView) findViewById(R.id.lock_set_tv_tues);
		wedText = (TextView) findViewById(R.id.lock_set_tv_wed);
		thurText = (TextView) findViewById(R.id.lock_set_tv_thur);
		friText = (TextView) findViewById(R.id.lock_set_tv_fri);
		satText = (TextView) findViewById(R.id.lock_set_tv_sat);
		sunText = (TextView) findViewById(R.id.lock_set_tv_sun);
		monIcon = (ImageView) findViewById(R.id.lock_set_iv_mon);
		tuesIcon = (ImageView) findViewById(R.id.lock_set_iv_tues);
		wedIcon = (ImageView) findViewById(R.id.lock_set_iv_wed);
		thursdayIcon = (ImageView) findViewById(R.id.lock_set_iv_thur);
		fridayIcon = (ImageView) findViewById(R.id.lock_set_iv_fri);
		saturdayIcon = (ImageView) findViewById(R.id.lock_set_iv_sat);
		sundayIcon = (ImageView) findViewById(R.id.lock_set_iv_sun);
		findViewById(R.id.lock_set_rl_mon).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_tues).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_wed).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_thur).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_fri).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_sat).setOnClickListener(this);
		findViewById(R.id.lock_set_rl_sun).setOnClickListener(this);
	}

	/**
	 * Redraws every day's tick from dayStates; each day label is set to black whatever its state.
	 */
	private void refreshWeekViews() {
		// HashMap order does not matter because each key updates its own pair of views.
		for (Map.Entry<Integer, Boolean> entry : dayStates.entrySet()) {
			if (entry.getKey() == 0) {
				sundayIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				sunText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 1) {
				monIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				monText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 2) {
				tuesIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				tuesText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 3) {
				wedIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				wedText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 4) {
				thursdayIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				thurText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 5) {
				fridayIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				friText.setTextColor(Color.BLACK);
			}
			if (entry.getKey() == 6) {
				saturdayIcon.setVisibility(entry.getValue() ? View.VISIBLE : View.GONE);
				satText.setTextColor(Color.BLACK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lock_set_tv_begin_time:
				// A tap while the popup is showing closes it; otherwise the calendar is moved to
				// the label's date before it opens.
				if (calendarPopup.isShowing()) {
					dismissDatePopup();
				} else {
					// Remembers which label the next picked day goes to.
					beginDateSelected = true;
					String beginTime = beginDateText.getText().toString();
					// The label "yyyy-MM-dd" becomes "yyyy.M" for the visible month and "yyyy.M.d"
					// for the selected day; Integer.valueOf drops leading zeros, so "03" becomes
					// 3.
					calendarView.setInitDate(Integer.valueOf(beginTime.split("-")[0]) + "."
							+ Integer.valueOf(beginTime.split("-")[1]))
							.setSingleDate(Integer.valueOf(beginTime.split("-")[0]) + "."
									+ Integer.valueOf(beginTime.split("-")[1])
									+ "." + Integer.valueOf(beginTime.split("-")[2]))
							.init();
					showDatePopup();
				}
				break;
			case R.id.lock_set_tv_end_time:
				if (calendarPopup.isShowing()) {
					dismissDatePopup();
				} else {
					beginDateSelected = false;
					String endTime = endDateText.getText().toString();
					calendarView.setInitDate(Integer.valueOf(endTime.split("-")[0]) + "."
							+ Integer.valueOf(endTime.split("-")[1]))
							.setSingleDate(Integer.valueOf(endTime.split("-")[0]) + "."
									+ Integer.valueOf(endTime.split("-")[1]) + "."
									+ Integer.valueOf(endTime.split("-")[2]))
							.init();
					showDatePopup();
				}
				break;
			case R.id.lock_set_rl_mon:
				// Each weekday tap flips that day's entry unless it is the only selected day, and
				// updates just that day's tick.
				if (isDayToggleable(1)) {
					dayStates.put(1, !dayStates.get(1));
					monIcon.setVisibility(dayStates.get(1) ? View.VISIBLE : View.GONE);
					monText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_tues:
				if (isDayToggleable(2)) {
					dayStates.put(2, !dayStates.get(2));
					tuesIcon.setVisibility(dayStates.get(2) ? View.VISIBLE : View.GONE);
					tuesText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_wed:
				if (isDayToggleable(3)) {
					dayStates.put(3, !dayStates.get(3));
					wedIcon.setVisibility(dayStates.get(3) ? View.VISIBLE : View.GONE);
					wedText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_thur:
				if (isDayToggleable(4)) {
					dayStates.put(4, !dayStates.get(4));
					thursdayIcon.setVisibility(dayStates.get(4) ? View.VISIBLE : View.GONE);
					thurText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_fri:
				if (isDayToggleable(5)) {
					dayStates.put(5, !dayStates.get(5));
					fridayIcon.setVisibility(dayStates.get(5) ? View.VISIBLE : View.GONE);
					friText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_sat:
				if (isDayToggleable(6)) {
					dayStates.put(6, !dayStates.get(6));
					saturdayIcon.setVisibility(dayStates.get(6) ? View.VISIBLE : View.GONE);
					satText.setTextColor(Color.BLACK);
				}
				break;
			case R.id.lock_set_rl_sun:
				if (isDayToggleable(0)) {
					dayStates.put(0, !dayStates.get(0));
					sundayIcon.setVisibility(dayStates.get(0) ? View.VISIBLE : View.GONE);
					sunText.setTextColor(Color.BLACK);
				}
				break;
			// Deletion sends the existing record with an empty replacement; the result arrives in
			// EventOnCloudSocketEvent.
			case R.id.lock_set_bt_del:
				deleteRequested = true;
				// Runs even when oldPassword is empty, but the button is only made visible when a
				// record was loaded.
				CloudUtil.getInstance().handleLockNormalPw(deviceId, oldPassword, "");
				break;
			case R.id.share_iv:
				// Sharing needs a nickname for the current user and an existing record; any
				// exception while building the text is caught and the tap does nothing.
				try {
					// share to other apps
					if (!TextUtils.isEmpty(CloudConfig.curUser().nickname)
							&& !TextUtils.isEmpty(oldPassword)) {
						// The link query carries the password, start as date plus time, end as
						// date plus time, use count and weekday flags straight from the stored
						// record.
						String[] parts = oldPassword.split("_");
						String sharedStr = "http://cdn.share.example/sharepwd/index.html?nick=" + CloudConfig.curUser().nickname;
						sharedStr += "&password=" + parts[6];
						sharedStr += "&start=" + parts[0] + parts[2];
						sharedStr += "&end=" + parts[1] + parts[3];
						sharedStr += "&num=" + parts[5];
						sharedStr += "&repeat=" + parts[4];
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_password_content),CloudConfig.curUser().nickname, sharedStr));
						shareIntent.setType("text/plain");
						startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
					}
				} catch (Exception e) {
				}
				break;
		}
	}

	/**
	 * Returns false only when every other day is off, so the last selected day cannot be cleared.
	 * With only Monday selected, tapping Monday counts 6 other days off and the tap is ignored.
	 */
	private boolean isDayToggleable(int day) {
		int num = 0;
		for (int i = 0; i < 7; i++) {
			if (i != day && !dayStates.get(i))
				num++;
		}
		// Turning a day on is always allowed, since at least one other day is then selected and
		// the count stays below 6.
		return num != 6;
	}

	private void showDatePopup() {
		// Anchored under the date row's separator line (the field, not the calendar's own bottom
		// line).
		showPopupCompat(calendarPopup, separatorLine, 0, 0);
	}

	/**
	 * Shows a popup below an anchor view. On API 24 the height is first set to the screen space
	 * below the anchor; other releases use the height set when the popup was created.
	 */
	public void showPopupCompat(PopupWindow popup, View anchor, int xoff, int yoff) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			int[] anchorPositionInWindow = new int[2];
			anchor.getLocationOnScreen(anchorPositionInWindow);
			// Example: a 1920-pixel display, an anchor top at 600, height 2 and yoff 0 give a
			// popup 1318 pixels tall.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
				int windowHeight = ((WindowManager) popup.getContentView().getContext()
						.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getHeight();
				popup.setHeight(
						windowHeight - anchorPositionInWindow[1] - anchor.getHeight() - yoff);
			}
			popup.showAsDropDown(anchor, xoff, yoff);
		} else {
			popup.showAsDropDown(anchor, xoff, yoff);
		}
	}

	private void dismissDatePopup() {
		if (calendarPopup != null && calendarPopup.isShowing()) {
			calendarPopup.dismiss();
		}
	}

	/**
	 * Opens the use-count page over the form: hides OK and share, slides the list in and the form
	 * out, sets titles, and checks the current count.
	 */
	private void showRepeatPicker(int type) {
		repeatPageOpen = true;
		levelDetailsText.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		shareIcon.setVisibility(View.GONE);
		listPicker.setType(type);
		listLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
		scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
		listLayout.setVisibility(View.VISIBLE);
		setActionBarSubtitle(getString(R.string.lock_set_normal_pw_use_num));
		titleText.setText(getString(R.string.lock_set_normal_pw_use_num));
		// The checked row is the repeatCount position, so the list must put unlimited at 0 and
		// counts 1 to 10 at their own positions.
		listPicker.setSelection(repeatCount);
		String levelDetails = "";
		int currentIndex = repeatCount;
		// Positions 0 to 10 have labels; any larger value leaves the detail text empty. The detail
		// view was hidden just above.
		switch (currentIndex) {
			case 0:
				levelDetails = getString(R.string.countless);
				break;
			case 1:
				levelDetails = "1";
				break;
			case 2:
				levelDetails = "2";
				break;
			case 3:
				levelDetails = "3";
				break;
			case 4:
				levelDetails = "4";
				break;
			case 5:
				levelDetails = "5";
				break;
			case 6:
				levelDetails = "6";
				break;
			case 7:
				levelDetails = "7";
				break;
			case 8:
				levelDetails = "8";
				break;
			case 9:
				levelDetails = "9";
				break;
			case 10:
				levelDetails = "10";
				break;
		}
		levelDetailsText.setText(levelDetails);
	}

	/**
	 * Closes the use-count page, reverses the slide animations and restores the OK button and,
	 * when editing, the share icon.
	 */
	private void hideRepeatPicker() {
		listLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
		scrollView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
		listLayout.setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(oldPassword)) {
			shareIcon.setVisibility(View.VISIBLE);
		}
		titleText.setText(getString(R.string.lock_set_normal_pw_title));
		// The checked position becomes the new repeatCount; 0 is shown with the unlimited label
		// and any other value as its number.
		int result = listPicker.getCheckedPosition();
		if (result == 0) {
			useTimeValueText.setText(getString(R.string.countless));
		} else {
			useTimeValueText.setText("" + result);
		}
		repeatCount = result;
	}

	/**
	 * Puts a centred white title in the action bar and sets its title to the cancel string; it
	 * returns at once when the theme has no action bar.
	 */
	private void setActionBarSubtitle(String subtitle) {
		ActionBar actionBar = getActionBar();
		if (actionBar == null)
			return;

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.cancel);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		TextView textView = new TextView(this);
		textView.setText(subtitle);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(textView, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Checks the form, encodes it into the underscore-separated record and sends it with the old
	 * record. Each failed check shows a toast, re-enables OK and clears submitting so the user can
	 * retry.
	 */
	private void submitPassword() throws Exception {
		// 合法性检查
		if (TextUtils.isEmpty(nameEdit.getText().toString())) {
			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_1);
			okButton.setClickable(true);
			submitting = false;
			return;
		}
		// Underscore is the field separator in the record, so a name containing one would shift
		// the parts read by split("_"). Commas and spaces are rejected too.
		if (nameEdit.getText().toString().contains(",")
				|| nameEdit.getText().toString().contains("_")
				|| nameEdit.getText().toString().contains(" ")) {
			VEyesApplication.showToast(R.string.wrong_name_format);
			okButton.setClickable(true);
			submitting = false;
			return;
		}
		// The limit counts bytes in the platform default charset, so multi-byte characters use the
		// 16-byte limit up faster than ASCII does.
		if (nameEdit.getText().toString().getBytes().length > 16) {
			VEyesApplication.showToast(R.string.name_too_long);
			okButton.setClickable(true);
			submitting = false;
			return;
		}

		// The password must be exactly six characters.
		if (TextUtils.isEmpty(passwordView.getPassword()) || passwordView.getPassword().length() != 6) {
			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_2);
			okButton.setClickable(true);
			submitting = false;
			return;
		}
		// Rejects a password equal to field 6 of the one-shot password record held by
		// FingerprintActivity.
		if (!TextUtils.isEmpty(FingerprintActivity.oneShotPassword) && passwordView.getPassword().equals(FingerprintActivity.oneShotPassword.split("_")[6])) {
			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_10);
			okButton.setClickable(true);
			submitting = false;
			return;
		}
		// Compares against the records listed by NormalpwdExistActivity; the first entry with
		// fewer than eight parts stops the whole scan.
		if (NormalpwdExistActivity.pwdList != null && NormalpwdExistActivity.pwdList.size() > 0) {
			for (int i = 0; i < NormalpwdExistActivity.pwdList.size(); i++) {
				String[] names = NormalpwdExistActivity.pwdList.get(i).split("_");
				if (names == null || names.length < 8) {
					break;
				}
				String existpwd = names[6];
				String existName = names[7];
				// When editing, an entry whose password or name equals the record being edited is
				// skipped, so the record does not clash with itself.
				if (!TextUtils.isEmpty(oldPassword)) {
					String[] names2 = oldPassword.split("_");
					if (names2[6].equals(existpwd) || names2[7].equals(existName)) {
						continue;
					}
				}
				if (passwordView.getPassword().equals(existpwd)) {
					VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_6);
					okButton.setClickable(true);
					submitting = false;
					return;
				}
				if (nameEdit.getText().toString().equals(existName)) {
					VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_7);
					okButton.setClickable(true);
					submitting = false;
					return;
				}
			}
		}

		// The label may be zero-padded or not; each part is parsed to an int and padded again
		// below.
		String from_yyyyMMdd_fromTime = beginDateText.getText().toString();
		int hourOfDay1 = (Build.VERSION.SDK_INT >= 23) ? beginTimePicker.getHour() : beginTimePicker
				.getCurrentHour();
		int minute1 = (Build.VERSION.SDK_INT >= 23) ? beginTimePicker.getMinute()
				: beginTimePicker
				.getCurrentMinute();
		int year1 = Integer.valueOf(from_yyyyMMdd_fromTime.split("-")[0]);
		String monthString1 = from_yyyyMMdd_fromTime.split("-")[1];
		String dayString1 = from_yyyyMMdd_fromTime.split("-")[2];
		int month1 = Integer.valueOf(monthString1);
		int day1 = Integer.valueOf(dayString1);
		// from and to are used only to check that the end is after the start. They are built the
		// same way, so equal inputs always compare equal.
		Date beginDate = new Date(year1, month1 - 1, day1, hourOfDay1, minute1, 0);
		long from = beginDate.getTime();

		String endTime = endDateText.getText().toString();
		int hourOfDay2 = (Build.VERSION.SDK_INT >= 23) ? endTimePicker.getHour() : endTimePicker
				.getCurrentHour();
		int minute2 = (Build.VERSION.SDK_INT >= 23) ? endTimePicker.getMinute() : endTimePicker
				.getCurrentMinute();
		int year2 = Integer.valueOf(endTime.split("-")[0]);
		String monthString2 = endTime.split("-")[1];
		String dayString2 = endTime.split("-")[2];
		int month2 = Integer.valueOf(monthString2);
		int day2 = Integer.valueOf(dayString2);
		Date endDate = new Date(year2, month2 - 1, day2, hourOfDay2, minute2, 0);
		long to = endDate.getTime();

		// An end equal to or before the start is rejected; the same day with 00:00 to 00:00 fails
		// here.
		if (to <= from) {
			VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_3);
			okButton.setClickable(true);
			submitting = false;
			return;
		}

		// Sets bit i for each active day i; Sunday and Saturday only give 1 + 64 = 65.
		int dayOfFlag = 0;
		for (int i = 0; i < 7; i++) {
			if (dayStates.get(i)) {
				dayOfFlag += Math.pow(2, i);
			}
		}
		// The stored count is the picker position, except that position 0 (unlimited) is sent as
		// -2, and -1 is sent when newPasswordMode is false.
		int use_t = repeatCount;
		if (repeatCount == 0) {
			use_t = -2;// 無限次
		}
		if (!newPasswordMode) {
			use_t = -1;
		}
		// Single-digit values get a leading zero so dates are yyyyMMdd and times HHmm; for example
		// hour 9 and minute 5 give "0905".
		String hourOfDay1S = hourOfDay1 >= 0 && hourOfDay1 < 10 ? "0" + hourOfDay1
				: "" + hourOfDay1;
		String minute1S = minute1 >= 0 && minute1 < 10 ? "0" + minute1 : "" + minute1;
		String hourOfDay2S = hourOfDay2 >= 0 && hourOfDay2 < 10 ? "0" + hourOfDay2
				: "" + hourOfDay2;
		String minute2S = minute2 >= 0 && minute2 < 10 ? "0" + minute2 : "" + minute2;
		String monthString1S = month1 >= 0 && month1 < 10 ? "0" + month1 : "" + month1;
		String dayString1S = day1 >= 0 && day1 < 10 ? "0" + day1 : "" + day1;
		String monthString2S = month2 >= 0 && month2 < 10 ? "0" + month2 : "" + month2;
		String dayString2S = day2 >= 0 && day2 < 10 ? "0" + day2 : "" + day2;
		// Same eight-part layout that populateFromIntent splits, ending in the password and the
		// name.
		String newPassword =
				year1 + monthString1S + dayString1S + "_" +
						year2 + monthString2S + dayString2S + "_" +
						hourOfDay1S + minute1S + "_" +
						hourOfDay2S + minute2S + "_" +
						dayOfFlag + "_" + use_t + "_"
						+ passwordView.getPassword() + "_"
						+ nameEdit.getText().toString();
		if (ChannelConfig.debugOn) {
			Log.d(TAG, "newPw composed");
		}
		// Sends the new record together with the old one, which is empty or null when creating;
		// the outcome arrives in EventOnCloudSocketEvent.
		CloudUtil.getInstance().handleLockNormalPw(deviceId, oldPassword,
				newPassword);
	}

	/**
	 * Runs on the main thread for every CloudEvent. Only type 6 events with msg "su-normalpwds"
	 * are handled; their result code either finishes the screen or re-enables OK.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCloudSocketEvent(CloudEvent event) {
		if (event == null) {
			return;
		}
		switch (event.getType()) {
			case 6:
				JSONObject jso = event.getJso();
				if (ChannelConfig.debugOn) {
					Log.d(TAG, "lock relay:" + jso.toString());
				}
				String msg = jso.optString("msg");
				jso.optString("peer");
				if (msg.equals("su-normalpwds")) {
					int result = jso.optInt("result");
					// Replies that carry a "pwd" field are ignored here, and submitting stays set.
					if (jso.has("pwd")) {
						break;
					}
					// Result 0: a dialog that cannot be cancelled confirms the deletion or the
					// save, and its OK button closes the screen. submitting is not cleared, so OK
					// stays locked until then.
					if (result == 0) {
						// 成功
						if (deleteRequested) {
							new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
									.setTitle(getString(R.string.app_name))
									.setMessage(getString(R.string.lock_set_normal_pw_notice_9))
									.setIcon(R.drawable.ic_launcher).setCancelable(false)
									.setPositiveButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											})
									.create().show();
						} else {
							new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
									.setTitle(getString(R.string.app_name))
									.setMessage(getString(R.string.lock_set_normal_pw_notice_4))
									.setIcon(R.drawable.ic_launcher).setCancelable(false)
									.setPositiveButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													finish();
												}
											})
									.create().show();
						}
						// Cleared so a later reply on this screen is not taken as a deletion
						// result.
						deleteRequested = false;
					} else if (result == 1) {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
						okButton.setClickable(true);
						submitting = false;
						break;
					} else if (result == 2) {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_6);
						okButton.setClickable(true);
						submitting = false;
						break;

					} else if (result == 3) {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_11);
						okButton.setClickable(true);
						submitting = false;
						break;

					} else if (result == 4) {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
						okButton.setClickable(true);
						submitting = false;
						break;

					} else if (result == 5) {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
						okButton.setClickable(true);
						submitting = false;
						break;
					} else {
						VEyesApplication.showToast(R.string.lock_set_normal_pw_notice_5);
						okButton.setClickable(true);
						submitting = false;
					}
				}
				break;
		}
	}
}
