/*
 * Shows the stored cloud messages of one selected camera for one selected day, with a popup
 * calendar to change the day and a popup list to change the camera. Messages are read from
 * CloudConfig's message storage, sorted newest first into msgList and shown by MsgListAdapter.
 * EventBus events, handled on the main thread, rebuild the camera list, store incoming messages,
 * raise notifications and open doorbell, tamper, photo or video screens. In select mode the user
 * marks messages and deletes them on DeleteMsgThread, while uiHandler shows and hides a progress
 * dialog. A background DownloadCheckThread, started in onCreate and paused, resumed and stopped
 * with the fragment lifecycle, resets the download flag of messages whose local video file is
 * gone, and availableDaysMap caches each device's marked calendar days.
 */
package com.privaria.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.veyes.MainActivity;
import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.VEyesApplication;
import com.privaria.calendarview.bean.CalendarDay;
import com.privaria.calendarview.listener.OnDaySingleChooseListener;
import com.privaria.calendarview.listener.OnPagerChangeListener;
import com.privaria.calendarview.utils.CalendarDefaults;
import com.privaria.calendarview.weiget.CalendarView;
import com.privaria.camera.DoorRingActivity;
import com.privaria.camera.PreviewActivity;
import com.privaria.camera.TamperAlertActivity;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudDeviceInfo;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudMsgInfo;
import com.privaria.cloud.CloudMsgInfo.MsgContent;
import com.privaria.cloud.CloudUtil;
import com.privaria.cloud.ICloudStorageCallback;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.utils.DateUtils;
import com.privaria.utils.DoubleTapDetector;
import com.privaria.widget.MsgListAdapter;
import com.privaria.widget.TabButtonView;
import com.privaria.widget.TabControlView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click and item-long-click listener, so one onClick switch dispatches
 * every button, popup and bar tap by view id.
 */
public class TabMessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "VEyes_" + TabMessageFragment.class.getSimpleName();
	/**
	 * Camera whose messages are listed; null when no camera other than an AP box is bound, and
	 * several paths then return early or show a toast.
	 */
	private CloudDeviceInfo selectedDevice;

	/**
	 * Copy of the inherited context taken in onCreate; used for inflaters, dialogs, preferences,
	 * intents, and cast to MainActivity when the options menu is invalidated.
	 */
	Context context4;
	private CalendarView calendarView;
	private View calendarLeftView;
	private View calendarRightView;
	private TextView calendarCenterText;
	private TextView cameraNameText;
	private TextView dateText;
	private View cameraSelectView;
	private View dateSelectView;
	private View msgSeparateLine;
	private View calendarBottomLine;
	private View cameraBottomLine;
	private ListView msgListView;
	private MsgListAdapter msgAdapter;
	/**
	 * Both popups are built once in initViews and dropped down under msgSeparateLine by
	 * showPopupWindow.
	 */
	private PopupWindow calendarPopup = null;
	private PopupWindow cameraPopup = null;
	private Button selectButton;
	private DeviceListAdapter cameraAdapter;
	/**
	 * When true, an item tap toggles that message's selection instead of opening its media; the
	 * value is mirrored into the adapter and the select bar.
	 */
	private boolean selectMode = false;
	/**
	 * Bound devices minus AP boxes. cameraAdapter holds this same list, so clearing and refilling
	 * it here changes the popup rows, and the "select_position" preference stores an index into
	 * it.
	 */
	private ArrayList<CloudDeviceInfo> cameraDevices = new ArrayList<CloudDeviceInfo>();
	/**
	 * Messages marked in select mode, each also flagged selected; DeleteMsgThread reads it for the
	 * ids to delete and clears it once its UI step ends.
	 */
	private ArrayList<CloudMsgInfo.MsgContent> selectedMsgs = new ArrayList<CloudMsgInfo.MsgContent>();
	/**
	 * The shown day's messages, newest first; also iterated by DownloadCheckThread on its own
	 * thread every 3 seconds.
	 */
	private ArrayList<CloudMsgInfo.MsgContent> msgList = new ArrayList<CloudMsgInfo.MsgContent>();
	/**
	 * Latest stored message of each camera, rebuilt only when an incoming batch holds a battery
	 * event.
	 */
	private ArrayList<CloudMsgInfo.MsgContent> lowBattMsgs = new ArrayList<CloudMsgInfo.MsgContent>();
	private ProgressDialog progressDialog;
	private View selectedBar;
	private AlertDialog deleteConfirmDialog;
	private SharedPreferences preferences;
	private ImageView selectAllImage;
	private View tabControlView;

	/**
	 * Device id to list of day strings the calendar marks as having messages; filled lazily by
	 * loadAvailableDays, edited as messages arrive or a day turns out empty, and cleared on a type
	 * 25 event.
	 */
	private Map<String, ArrayList<String>> availableDaysMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Day whose messages are listed; getDayStartSeconds removes its time of day before the storage
	 * query.
	 */
	private Date selectedDate = new Date();
	private TabButtonView tabButtonView;
	/**
	 * Set through setNeedRefresh and consumed once by onHiddenChanged when the fragment is shown
	 * again.
	 */
	private boolean needRefreshOnShow;
	private DeleteMsgThread deleteThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The copy is taken first because the preferences call below and initViews use context4.
		context4 = context;

		// The alarm directory is created before the check thread starts building file paths under
		// it.
		ensureDownloadDir();

		preferences = PreferenceManager.getDefaultSharedPreferences(this.context4);
		// Registration is paired with the unregister in onDestroy; until then
		// EventOnCloudSocketEvent receives CloudEvents.
		EventBus.getDefault().register(this);

		// The checker object is run as a Runnable inside a new Thread, so only its paused and
		// stopped flags control it, not its own thread state.
		downloadCheckThread = new DownloadCheckThread();
		new Thread(downloadCheckThread).start();
	}

	private void ensureDownloadDir() {
		File dir = new File(AppPrefs.alarmDir);
		if (!dir.exists()) {
			// mkdirs also creates missing parent directories; its result is not checked.
			dir.mkdirs();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering ends event delivery to this fragment, and stopChecking wakes the checker
		// so its loop can exit.
		EventBus.getDefault().unregister(this);

		if (downloadCheckThread != null) {
			downloadCheckThread.stopChecking();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_tab_message, null);
		// initViews must run first: it creates msgListView and msgAdapter and picks
		// selectedDevice, which refreshMessages depends on.
		initViews(view);
		refreshMessages();
		return view;
	}

	/**
	 * Reloads msgList for selectedDevice and selectedDate from storage and rebinds the adapter; it
	 * does nothing unless the current user reports a social login, and nothing when no camera is
	 * selected.
	 */
	private void refreshMessages() {
		if (!CloudConfig.curUser().isSocialLogin()) {
			return;
		}

		if (selectedDevice != null) {
			// Storage is queried by the day's start in epoch seconds, so any time of day in
			// selectedDate falls on the same key.
			List<CloudMsgInfo.MsgContent> list = CloudConfig.getMsgStorage().getDayMessages(selectedDevice.getDeviceid(), getDayStartSeconds(selectedDate));
			Collections.sort(list, new Comparator<CloudMsgInfo.MsgContent>() {
				@Override
				public int compare(CloudMsgInfo.MsgContent lhs, CloudMsgInfo.MsgContent rhs) {
					// Descending order: for times 100 and 200, compare(100, 200) returns 100, so
					// the message at 200 is listed first.
					return rhs.getTime() - lhs.getTime();
				}
			});

			// msgList is refilled in place, not replaced, so every holder of the same list object
			// sees the new content.
			msgList.clear();
			msgList.addAll(list);

			// After initViews the adapter already exists, so only setMessages is taken here.
			if (msgAdapter == null) {
				msgAdapter = new MsgListAdapter(getActivity(), msgList);
				msgListView.setAdapter(msgAdapter);
			} else {
				msgAdapter.setMessages(msgList);
			}
			msgAdapter.notifyDataSetChanged();
		}
	}

	private void initViews(View view) {
		selectButton = (Button) view.findViewById(R.id.btn_message_select);
		selectButton.setOnClickListener(this);
		cameraSelectView = view.findViewById(R.id.msg_camera_select);
		cameraNameText = (TextView) view.findViewById(R.id.textview_veyes_camera_select);
		dateSelectView = view.findViewById(R.id.msg_date_select);
		dateText = (TextView) view.findViewById(R.id.textview_veyes_date_select);
		msgSeparateLine = view.findViewById(R.id.msg_seperate_line);

		cameraSelectView.setOnClickListener(this);
		dateSelectView.setOnClickListener(this);

		LayoutInflater layoutInflater = (LayoutInflater) context4.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//init calenndar
		View calendarLayout = layoutInflater.inflate(R.layout.layout_calendar, null, false);

		calendarBottomLine = calendarLayout.findViewById(R.id.layout_calendar_bottom_line);
		calendarBottomLine.setOnClickListener(this);

		// -2 is LayoutParams.WRAP_CONTENT; the popup spans the width and takes its content's
		// height.
		calendarPopup = new PopupWindow(calendarLayout, LayoutParams.MATCH_PARENT, -2);
		// A background drawable together with outside touchability lets a tap outside the popup
		// close it.
		calendarPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		calendarPopup.setOutsideTouchable(true);
		calendarPopup.setFocusable(true);
		calendarPopup.setAnimationStyle(R.style.popmenu_animation);

		calendarCenterText = (TextView) calendarLayout.findViewById(R.id.calendarCenter);
		calendarCenterText.setOnClickListener(this);
		calendarView = (CalendarView) calendarLayout.findViewById(R.id.calendar);
		// The month and date range runs from 1970.1 to 2049.12, and the calendar opens on today's
		// month with today selected, built from the todayYmd field set when the fragment was
		// constructed.
		calendarView.setMonthRange("1970.1", "2049.12").setDateRange("1970.1.1", "2049.12.31").setInitMonth(todayYmd[0] + "." + todayYmd[1]).
				setSelectedDate(todayYmd[0] + "." + todayYmd[1] + "." + todayYmd[2]).init();
		calendarLeftView = calendarLayout.findViewById(R.id.calendarLeft);
		calendarRightView = calendarLayout.findViewById(R.id.calendarRight);
		calendarLeftView.setOnClickListener(this);
		calendarRightView.setOnClickListener(this);

		calendarCenterText.setText(todayYmd[0] + "." + todayYmd[1]);
		calendarView.setOnSingleChooseListener(new OnDaySingleChooseListener() {

			@Override
			public void onSingleChoose(View view, CalendarDay calendarDate) {
				// Only days of type 1 react; taps on other day types do nothing.
				if (calendarDate.getType() == 1) {
					calendarCenterText.setText(calendarDate.getDate()[0] + "." + calendarDate.getDate()[1]);
					dismissCalendarPopup();
					if (selectedDevice == null) {
						VEyesApplication.showToast(R.string.no_device_binded);
						return;
					}
					// The deprecated Date constructor wants year minus 1900 and a zero-based
					// month, so a chosen month 3 becomes index 2, giving local midnight of the
					// chosen day.
					Date date = new Date(calendarDate.getDate()[0] - 1900, calendarDate.getDate()[1] - 1, calendarDate.getDate()[2]);
					dateText.setText(DateUtils.formatDate(DateUtils.dateFormat, date));
					selectedDate = date;

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Log.d(TAG, "get date msg:" + sdf.format(date));
					if (CloudConfig.getMsgStorage() != null) {
						// msgList is replaced here by the returned list, which must be an
						// ArrayList or the cast throws; the adapter is then handed this new list.
						msgList = (ArrayList<CloudMsgInfo.MsgContent>) CloudConfig.getMsgStorage().getDayMessages(selectedDevice.getDeviceid(), getDayStartSeconds(date));
						Collections.sort(msgList, new Comparator<CloudMsgInfo.MsgContent>() {
							@Override
							public int compare(CloudMsgInfo.MsgContent lhs, CloudMsgInfo.MsgContent rhs) {
								return rhs.getTime() - lhs.getTime();
							}
						});
						msgAdapter.setMessages(msgList);
						msgAdapter.notifyDataSetChanged();

						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
						// An empty day is removed from the cache and reported to storage with
						// "delete"; a non-empty day is added if absent and reported with
						// "replace", both keyed by a yyyy-MM-dd string.
						if (msgList.size() == 0) {
							ArrayList<String> days = availableDaysMap.get(selectedDevice.getDeviceid());
							if (days != null) {
								days.remove(sdf2.format(selectedDate));
							}
							CloudConfig.getMsgStorage().updateMsgDay(selectedDevice.getDeviceid(), sdf2.format(selectedDate), "delete");
						} else {
							ArrayList<String> days = availableDaysMap.get(selectedDevice.getDeviceid());
							if (days != null && !days.contains(sdf2.format(selectedDate))) {
								days.add(sdf2.format(selectedDate));
								availableDaysMap.put(selectedDevice.getDeviceid(), days);
							}
							CloudConfig.getMsgStorage().updateMsgDay(selectedDevice.getDeviceid(), sdf2.format(selectedDate), "replace");
						}
					}

				}
			}

		});
		calendarView.setOnPagerChangeListener(new OnPagerChangeListener() {
			@Override
			public void onPagerChanged(int[] date) {
				// Paging only updates the "year.month" header; the message list stays on
				// selectedDate.
				calendarCenterText.setText(date[0] + "." + date[1]);
			}
		});

		//init camera select list
		View cameraLayout = layoutInflater.inflate(R.layout.layout_camera, null, false);
		ListView listView = (ListView) cameraLayout.findViewById(R.id.listView);
		cameraBottomLine = cameraLayout.findViewById(R.id.layout_camera_bottom_line);
		cameraBottomLine.setOnClickListener(this);
		// The adapter shares cameraDevices, so later rebuilds of that list reach the popup after
		// notifyDataSetChanged.
		cameraAdapter = new DeviceListAdapter(context4, cameraDevices);
		listView.setAdapter(cameraAdapter);

		cameraPopup = new PopupWindow(cameraLayout, LayoutParams.MATCH_PARENT, -2);
		cameraPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		cameraPopup.setOutsideTouchable(true);
		cameraPopup.setFocusable(true);
		cameraPopup.setAnimationStyle(R.style.popmenu_animation);

		dateText.setText(DateUtils.formatDate(DateUtils.dateFormat, new Date()));

		msgListView = (ListView) view.findViewById(R.id.listView_veyes_msg);
		// Created with no messages; refreshMessages or the calendar chooser supply them through
		// setMessages.
		msgAdapter = new MsgListAdapter(getActivity(), null);
		msgListView.setAdapter(msgAdapter);
		msgListView.setOnItemClickListener(this);
		msgListView.setOnItemLongClickListener(this);

		selectedBar = view.findViewById(R.id.id_selected_bar_msg);
		selectAllImage = (ImageView) selectedBar.findViewById(R.id.id_select_msg);
		selectAllImage.setOnClickListener(this);
		view.findViewById(R.id.id_delete_msg).setOnClickListener(this);

		// The confirm dialog is built once and reused for every delete.
		AlertDialog.Builder builder = new AlertDialog.Builder(context4, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(context4.getString(R.string.delete));
		builder.setMessage(context4.getString(R.string.delete_dlg_pir));
		builder.setPositiveButton(context4.getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				List<CloudMsgInfo.MsgContent> list = new ArrayList<CloudMsgInfo.MsgContent>();
				list.addAll(selectedMsgs);

				// With nothing selected, the dialog closes and nothing is deleted.
				if(selectedMsgs.size() <= 0) {
					return;
				}

				// deleteRemote is false for this path. selectedMsgs is left filled here because
				// the thread reads it; only the items' flags are cleared below.
				deleteThread = new DeleteMsgThread(false);
				deleteThread.start();

				selectMode = false;
				deselectAllMsgs();
				selectButton.setText(selectMode ? R.string.menu_unselect : R.string.menu_select);
				setAdapterSelectMode(selectMode);
			}
		});
		builder.setNegativeButton(context4.getString(R.string.cancel_file), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		deleteConfirmDialog = builder.create();

		// Not cancelable, so the user cannot close it while a delete runs; uiHandler shows it on
		// message 2001 and closes it on 2000.
		progressDialog = new ProgressDialog(context4);
		progressDialog.setMessage(context4.getString(R.string.deleting_files));
		progressDialog.setCancelable(false);

		//Init selectedDevice
		if (CloudConfig.getCloudStorage() != null) {
			List<CloudDeviceInfo> deviceLists = CloudConfig.getCloudStorage().getDevices();
			if (deviceLists.size() > 0) {
				cameraDevices.clear();
				for (CloudDeviceInfo cloudDeviceInfo : deviceLists) {
					if (!cloudDeviceInfo.isApBox()) {
						cameraDevices.add(cloudDeviceInfo);
					}
				}
				if (cameraDevices.size() > 0) {
					int selectPos = preferences.getInt("select_position", 0);
					if (selectPos >= cameraDevices.size()) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("select_position", 0);
						editor.commit();
						selectPos = 0;
					}
					// The label shows the device name, or the serial number when the name is
					// empty.
					if (cameraDevices.get(selectPos).getDevicename().length() != 0) {
						cameraNameText.setText(cameraDevices.get(selectPos).getDevicename());
					} else {
						cameraNameText.setText(cameraDevices.get(selectPos).getSerialnum());
					}
					selectedDevice = cameraDevices.get(selectPos);
					Log.d(TAG, "selected device:" + selectedDevice.getDeviceid());
					// Loads or caches the camera's marked days so the calendar can show them.
					loadAvailableDays(selectedDevice.getDeviceid());
				}
			} else {
				cameraDevices.clear();
				cameraNameText.setText(R.string.no_device_binded);
			}
		}

		RelativeLayout wrapLayout = (RelativeLayout) view.findViewById(R.id.message_title_wrap);
		// A double tap on the title bar jumps the list back to its first, newest item.
		wrapLayout.setOnTouchListener(new DoubleTapDetector(new DoubleTapDetector.DoubleTapCallback() {
			@Override
			public void onDoubleClick() {
				if (msgList.size() > 0) {
					msgListView.setSelection(0);
				}
			}
		}));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "MsgFrag onresume : mMsgFlagSensitive = " + msgFlagSensitive);
		// msgFlagSensitive is static and is set by taps and events that change messages; it is
		// consumed here so the list reloads once on return.
		if (msgFlagSensitive) {
			msgFlagSensitive = false;
			refreshMessages();
		}

		if (downloadCheckThread != null) {
			downloadCheckThread.resumeChecking();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the adapter leaves select mode here; selectMode and selectedMsgs keep their values.
		setAdapterSelectMode(false);

		if (downloadCheckThread != null) {
			downloadCheckThread.pause();
		}
	}

	// Seconds since the epoch at local midnight of the given day
	private long getDayStartSeconds(Date date) {
		if (date == null) {
			date = new Date();
		}

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);

		Date date2 = new Date(date.getTime()
				- calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
				- calendar.get(Calendar.MINUTE) * 60 * 1000
				- calendar.get(Calendar.SECOND) * 1000);
		return date2.getTime() / 1000;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_message_select:
				toggleSelectMode();
				break;

			case R.id.calendarLeft:
				calendarView.lastMonth();
				break;

			case R.id.calendarRight:
				calendarView.nextMonth();
				break;

			// With no selection a toast is shown; the isShowing check keeps a second tap from
			// opening the dialog twice.
			case R.id.id_delete_msg:
				if(selectedMsgs.size() == 0) {
					VEyesApplication.showToast(R.string.error_select_more_one_file);
					return;
				} else if(!deleteConfirmDialog.isShowing()) {
					deleteConfirmDialog.show();
				}
				break;

			case R.id.id_select_msg:
				// Toggles select all: when not everything is selected, every listed message is
				// marked and added, otherwise all are cleared, and the icon swaps to match.
				if(!isAllSelected()) {
					selectedMsgs.clear();
					for (CloudMsgInfo.MsgContent msgContent: msgList) {
						msgContent.selected = true;
						selectedMsgs.add(msgContent);
					}
					selectAllImage.setImageDrawable(getResources().getDrawable(R.drawable.un_select_all));
				} else {
					selectedMsgs.clear();
					for (CloudMsgInfo.MsgContent msgContent: msgList) {
						msgContent.selected = false;
					}
					selectAllImage.setImageDrawable(getResources().getDrawable(R.drawable.select_all));
				}
				msgAdapter.notifyDataSetChanged();
				break;
			// Tapping the line at the bottom of either popup closes it.
			case R.id.layout_calendar_bottom_line:
				if (calendarPopup.isShowing()) {
					dismissCalendarPopup();
				}
				break;
			case R.id.layout_camera_bottom_line:
				if (cameraPopup.isShowing()) {
					dismissCameraPopup();
				}
				break;
			// The camera and date headers toggle their popups: a tap closes an open popup and
			// opens a closed one.
			case R.id.msg_camera_select:
				if (cameraPopup.isShowing()) {
					dismissCameraPopup();
				} else {
					showCameraPopup();
				}
				break;
			case R.id.msg_date_select:
				if (calendarPopup.isShowing()) {
					dismissCalendarPopup();
				} else {
					showCalendarPopup();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick:" + position);
		MsgContent msgContent = (MsgContent) msgAdapter.getItem(position);
		if (!selectMode) {
			CloudConfig.getMsgStorage().updateFlag(msgContent,1);
			msgContent.flag = 1;
			msgFlagSensitive = true;
			String type = msgContent.getType();

			if(type.equals("event_battery")) {
				VEyesApplication.showToast(R.string.event_battery);
			} else if(type.equals("event_batlow_poff")) {
				VEyesApplication.showToast(R.string.event_batlow_poff);
			} else {

				Intent intent = null;
				if (TextUtils.isEmpty(msgContent.getVideo())) {
					if (TextUtils.isEmpty(msgContent.getImg())) {
						return;
					}
					intent = new Intent(context4, PhotoActivity.class);
					intent.putExtra("media_url", msgContent.getLocalImgPath());
					intent.putExtra("media_is_pano", selectedDevice.getCat().equals("panocam"));
					intent.putExtra("media_is_pir", true);
				} else {
					intent = new Intent(context4, VideoActivity.class);
					intent.putExtra("media_url", msgContent.getVideo());
					intent.putExtra("media_aes", msgContent.getAeskey());
					intent.putExtra("media_time", msgContent.getTime());
					intent.putExtra("media_msg_bundle", msgContent);
					intent.putExtra("media_is_pano", selectedDevice.getCat().equals("panocam"));
					intent.putExtra("media_is_pir", true);
					intent.putExtra("media_device_id", selectedDevice.getDeviceid());
				}
				try {
					// A failed launch is only logged; the message stays marked.
					context4.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// contains and remove find the item through equals on MsgContent.
			if (selectedMsgs.contains(msgContent)) {
				msgContent.selected = false;
				selectedMsgs.remove(msgContent);
				msgAdapter.notifyDataSetChanged();
			} else {
				msgContent.selected = true;
				selectedMsgs.add(msgContent);
				msgAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (msgAdapter.getItem(position) != null) {
			MsgContent item = (MsgContent) msgAdapter.getItem(position);
			if (selectMode) {
				selectMode = false;
				selectedMsgs.clear();
				resetMsgSelection();
				setAdapterSelectMode(selectMode);
				selectButton.setText(selectMode ? R.string.menu_unselect : R.string.menu_select);

				// invalidateOptionsMenu is called on context4 cast to MainActivity, so that
				// context must be a MainActivity or the cast throws.
				if (Build.VERSION.SDK_INT >= 14) {
					((MainActivity) context4).invalidateOptionsMenu();
				}
			} else {
				selectMode = true;
				selectedMsgs.clear();
				resetMsgSelection();
				item.selected = true;
				selectedMsgs.add(item);
				setAdapterSelectMode(selectMode);
				selectButton.setText(selectMode ? R.string.menu_unselect : R.string.menu_select);

				if (Build.VERSION.SDK_INT >= 14) {
					((MainActivity) context4).invalidateOptionsMenu();
				}
			}
			setSelectBarVisible(selectMode);
		}
		return true;
	}

	/**
	 * Flips select mode and starts both ways with nothing selected, updating button text, adapter
	 * and select bar together.
	 */
	private void toggleSelectMode() {
		selectMode = !selectMode;
		selectButton.setText(selectMode ? R.string.menu_unselect : R.string.menu_select);
		selectedMsgs.clear();
		deselectAllMsgs();
		setAdapterSelectMode(selectMode);
		setSelectBarVisible(selectMode);
	}

	private void deselectAllMsgs() {
		for (CloudMsgInfo.MsgContent mContent: msgList) {
			mContent.selected = false;
		}
	}

	private void setAdapterSelectMode(boolean select) {
		msgAdapter.setSelectMode(select);
	}

	/**
	 * An empty list never counts as all selected, so select all on an empty list takes the select
	 * branch and adds nothing.
	 */
	private boolean isAllSelected() {
		if(msgList.size() == 0) {
			return false;
		} else {
			return msgList.size() == selectedMsgs.size();
		}
	}

	@Override
	public boolean handleBackPress() {
		Log.i(TAG, "onBackPressed()");
		if (selectMode) {
			exitSelectMode();
			return true;
		}
		return false;
	}

	/**
	 * Leaves select mode from outside the fragment, doing what the long press does when turning
	 * select mode off and also hiding the select bar.
	 */
	public void exitSelectMode() {
		selectMode = false;
		selectButton.setText(selectMode ? R.string.menu_unselect : R.string.menu_select);
		selectedMsgs.clear();
		resetMsgSelection();
		setAdapterSelectMode(selectMode);
		setSelectBarVisible(false);

		if (Build.VERSION.SDK_INT >= 14) {
			((MainActivity) context4).invalidateOptionsMenu();
		}
	}

	private void resetMsgSelection() {
		for (CloudMsgInfo.MsgContent content: msgList) {
			content.selected = false;
		}
	}

	/**
	 * Only on API 24 exactly is the popup's height set to the space below the anchor minus y: a
	 * display height of 1920, an anchor top of 300 and an anchor height of 100 give 1520. Every
	 * version then drops the popup down under the anchor.
	 */
	public void showPopupWindow(PopupWindow popupWindow, View targetView, int x, int y) {
		Log.d(TAG, "Build SDK version:" + Build.VERSION.SDK_INT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			int locationOnScreen[] = new int[2];
			targetView.getLocationOnScreen(locationOnScreen);

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
				WindowManager systemService = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
				int height = systemService.getDefaultDisplay().getHeight() - locationOnScreen[1] - targetView.getHeight();
				popupWindow.setHeight(height - y);
			}
			popupWindow.showAsDropDown(targetView, x, y);
		} else {
			popupWindow.showAsDropDown(targetView, x, y);
		}

		// Refreshes the camera rows on every popup show, so changes to cameraDevices appear even
		// when the calendar popup is opened.
		cameraAdapter.notifyDataSetChanged();
	}

	private void showCalendarPopup() {
		showPopupWindow(calendarPopup, msgSeparateLine, 0, 0);

		if (selectedDevice != null) {
			// Day marks are reloaded each time the calendar opens; with no camera the calendar
			// gets null and marks no days.
			loadAvailableDays(selectedDevice.getDeviceid());
		} else {
			calendarView.setAvailableDay(null);
		}
		// Opening the calendar in select mode empties selectedMsgs, since the list may be replaced
		// by another day.
		if (selectMode && selectedMsgs.size() != 0) {
			selectedMsgs.clear();
		}
	}

	private void dismissCalendarPopup() {
		if (calendarPopup != null && calendarPopup.isShowing()) {
			calendarPopup.dismiss();
		}
	}

	private void showCameraPopup() {
		showPopupWindow(cameraPopup, msgSeparateLine, 0, 0);
	}

	private void dismissCameraPopup() {
		// Unlike dismissCalendarPopup, this does not check isShowing first.
		cameraPopup.dismiss();
	}

	/**
	 * Lists cameraDevices by name or serial number. Row taps are handled by a listener on each
	 * row's container rather than through list item clicks, which is why getItem can return null.
	 */
	class DeviceListAdapter extends BaseAdapter {
		ArrayList<CloudDeviceInfo> devices;
		LayoutInflater inflater;
		Context context;

		public DeviceListAdapter(Context context, ArrayList<CloudDeviceInfo> devices) {
			this.context = context;
			this.devices = devices;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgViewHolder holder = null;

			if (convertView == null) {
				// A new row is inflated only when there is no recycled view; recycled rows get
				// their views back through the holder stored as the tag.
				convertView = inflater.inflate(R.layout.camera_list_item, null);
				holder = new MsgViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv);
				holder.container = (LinearLayout) convertView.findViewById(R.id.layout_container);
				convertView.setTag(holder);
			} else {
				holder = (MsgViewHolder) convertView.getTag();
			}

			final String name;
			if (devices.get(position).getDevicename().length() != 0) {
				holder.nameText.setText(devices.get(position).getDevicename());
				name = devices.get(position).getDevicename();
			} else {
				holder.nameText.setText(devices.get(position).getSerialnum());
				name = devices.get(position).getSerialnum();
			}
			// Each bind sets a fresh listener capturing this row's position; a tap selects that
			// camera, saves its index, reloads messages for the current selectedDate and closes
			// the popup. Calendar marks are reloaded later, when the calendar is next opened.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cameraNameText.setText(name);
					selectedDevice = devices.get(position);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("select_position", position);
					editor.commit();
					refreshMessages();
					dateText.setText(DateUtils.formatDate(DateUtils.dateFormat, selectedDate));
					dismissCameraPopup();
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds a camera row's views so a recycled row skips findViewById.
	 */
	private static class MsgViewHolder {
		TextView nameText;
		LinearLayout container;
	}

	/**
	 * True only when a camera is selected and its category is "panocam"; a NullPointerException
	 * from a null category is caught and gives false.
	 */
	public boolean isPanoramaDevice() {
		try {
			if(selectedDevice == null) {
				return false;
			}
			return selectedDevice.getCat().equals("panocam");

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setSelectBarVisible(boolean selectMode) {
		// Showing the bar dereferences tabControlView without a check, so setTabControlView must
		// have been called first; hiding does nothing unless both views exist.
		if (selectMode) {
			selectedBar.setVisibility(View.VISIBLE);
			tabControlView.setVisibility(View.GONE);
		} else {
			if(selectedBar != null && tabControlView != null) {
				selectedBar.setVisibility(View.GONE);
				tabControlView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Posts a notification whose tap opens MainActivity with the alert action and the device id.
	 * Title and body come from the event type, with the event time in seconds turned into
	 * milliseconds for formatting.
	 */
	private void showEventNotification(String eventType, int eventTime, String deviceID) {
		Intent intent = new Intent(context4, MainActivity.class);
		intent.setAction("android.intent.action.MSG.Alerts");
		intent.putExtra("alerts_device_id", deviceID)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The int cast keeps the low 32 bits of the current millis, so notifications posted at
		// different moments get different request codes and separate PendingIntents.
		int requestId = (int) System.currentTimeMillis();
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context4, requestId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// deviceName stays empty when the device is unknown or has no name; the body is still
		// formatted with it.
		String body, title, deviceName = "";
		CloudDeviceInfo deviceInfo = CloudConfig.getCloudStorage().getDeviceInfo(deviceID);
		if (deviceInfo != null && deviceInfo.getDevicename() != null) {
			deviceName = deviceInfo.getDevicename();
		}
		switch (eventType) {
			case "event_snapshot":
				title = getString(R.string.event_snapshot);
				body = getString(R.string.event_snapshot_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "event_doorbell":
				title = getString(R.string.event_doorbell_title);
				body = getString(R.string.event_doorbell_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "event_pir":
				title = getString(R.string.event_pir);
				body = getString(R.string.event_pir_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "event_battery":
				title = getString(R.string.event_battery_low_title);
				body = getString(R.string.event_battery_low_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "event_batlow_poff":
				title = getString(R.string.event_lowpower_shutdown_title);
				body = getString(R.string.event_lowpower_shutdown_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "lock_open":
				title = getString(R.string.lock_open_title);
				body = getString(R.string.lock_open_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "lock_visitor":
				title = getString(R.string.lock_visitor_title);
				body = getString(R.string.lock_visitor_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			case "event_tamper":
				title = getString(R.string.event_tamper_title);
				body = getString(R.string.event_tamper_body, DateUtils.formatDateTime(eventTime * 1000L), deviceName);
				break;
			default:
				// Unknown types use the same string for title and body.
				title = getString(R.string.navigation_message);
				body = getString(R.string.navigation_message);
		}

		NotificationCompat.Builder builder;
		// On API 26 and above the builder takes the channel id, which the notification needs
		// there.
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new NotificationCompat.Builder(context4, "vpaihome_event_alarm");
		} else {
			builder = new NotificationCompat.Builder(context4);
		}

		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setChannelId("vpaihome_event_alarm")
				.setContentText(body)
				.setNumber(3)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setContentIntent(pendingIntent);
		NotificationManager manager = (NotificationManager) context4.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one.
		manager.notify(0, builder.build());
	}

	public void setTabControlView(View tabControlView) {
		this.tabControlView = tabControlView;
	}

	/**
	 * Runs on the main thread, so the view changes in every branch are allowed; the branches
	 * depend only on the event's type number.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCloudSocketEvent(CloudEvent yCloudEvent) {
		if (yCloudEvent == null) {
			return;
		}
		if (yCloudEvent.getType() == 3) {
			if (yCloudEvent.getDeviceList() != null && yCloudEvent.getDeviceList().size() > 0) {
				// In AP mode the first listed device is first passed with cameraDevices to
				// CloudDeviceInfo.updateDeviceList, then the list is rebuilt from the event.
				if (yCloudEvent.apmode) {
					CloudDeviceInfo aDevice = yCloudEvent.getDeviceList().get(0);
					CloudDeviceInfo.updateDeviceList(cameraDevices, aDevice);
				}

				cameraDevices.clear();
				for (CloudDeviceInfo deviceInfo : yCloudEvent.getDeviceList()) {
					if (!deviceInfo.isApBox()) {
						cameraDevices.add(deviceInfo);
					}
				}
				// Restores the saved camera index the same way initViews does, resetting it to 0
				// when it is out of range, then reloads the messages.
				if (cameraDevices.size() > 0) {
					int selectPos = preferences.getInt("select_position", 0);
					if (selectPos >= cameraDevices.size()) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("select_position", 0);
						editor.commit();
						selectPos = 0;
					}
					selectedDevice = cameraDevices.get(selectPos);
					if (cameraDevices.get(selectPos).getDevicename().length() != 0) {
						cameraNameText.setText(cameraDevices.get(selectPos).getDevicename());
					} else {
						cameraNameText.setText(cameraDevices.get(selectPos).getSerialnum());
					}
					refreshMessages();
				} else {
					// With no camera left, the list, adapter and label are cleared and the tab's
					// red dot is hidden.
					selectedDevice = null;
					cameraDevices.clear();
					msgList.clear();
					msgAdapter.setMessages(null);
					msgAdapter.notifyDataSetChanged();
					cameraNameText.setText(R.string.no_device_binded);
					if (tabButtonView != null) {
						tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.GONE);
					}
				}
			} else {
				selectedDevice = null;
				cameraDevices.clear();
				msgList.clear();
				msgAdapter.setMessages(null);
				msgAdapter.notifyDataSetChanged();
				cameraNameText.setText(R.string.no_device_binded);
				if (tabButtonView != null) {
					tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.GONE);
				}
			}
		} else if (yCloudEvent.getType() == 7) {
			// Clears the selection, list and label and stores 0 under "bondupdatetime".
			selectedDevice = null;
			cameraDevices.clear();
			cameraNameText.setText(R.string.no_device_binded);
			msgList.clear();
			msgAdapter.setMessages(null);
			msgAdapter.notifyDataSetChanged();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context4);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("bondupdatetime", 0);
			editor.commit();

			if (tabButtonView != null) {
				tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.GONE);
			}
		} else if (yCloudEvent.getType() == 17) {
			// The red dot appears unless tab 2 is current; tabButtonView is not null-checked on
			// this path.
			if (((MainActivity) getActivity()).getCurrentTab() != 2) {
				tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.VISIBLE);
			}
			JSONObject jsonObject = yCloudEvent.getJso();
			// The opt getters return 0 or an empty string for missing keys, so a partial payload
			// still builds a message.
			int eventTime = jsonObject.optInt("time");
			String imgUrl = jsonObject.optString("img");
			String videoUrl = jsonObject.optString("video");
			String eventType = jsonObject.optString("type");
			String eventDeviceId = jsonObject.optString("deviceid");
			String aeskey = jsonObject.optString("aeskey");
			String kid = jsonObject.optString("kid");
			String ksec = jsonObject.optString("ksec");
			long msgidx = jsonObject.optLong("msgidx");
			String category = jsonObject.optString("category");
			String userName = jsonObject.optString("username");

			final MsgContent msgContent = new MsgContent();
			msgContent.setImg(imgUrl);
			msgContent.setTime(eventTime);
			msgContent.setType(eventType);
			msgContent.setVideo(videoUrl);
			msgContent.setDeviceid(eventDeviceId);
			msgContent.setMsgidx(msgidx);
			msgContent.setCategory(category);
			msgContent.setAeskey(aeskey);
			msgContent.kid = kid;
			msgContent.ksec = ksec;
			// New messages start with flag 1, the value an item tap stores, and with download and
			// door flags at 0.
			msgContent.setFlag(1);
			msgContent.setDownFlag(0);
			msgContent.setDoorFlag(0);
			msgContent.setUsername(userName);

			CloudConfig.getMsgStorage().insertMsg(msgContent);

			// A doorbell hides the red dot and opens DoorRingActivity; a successful launch ends
			// the handler before the list refresh below.
			if (eventType.equals("event_doorbell")) {
				tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.GONE);

				msgFlagSensitive = true;
				Intent intent = new Intent(context4, DoorRingActivity.class);
				intent.putExtra("key_door_data", msgContent);

				try {
					Log.d(TAG, "doorring from fcm");
					context4.startActivity(intent);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context4);
			// "maxmsg" keeps the highest message index seen: a stored 40 and an incoming 42 give
			// 42, while an incoming 39 leaves 40.
			if (msgidx > sharedPreferences.getLong("maxmsg", 0)) {
				SharedPreferences.Editor e = sharedPreferences.edit();
				e.putLong("maxmsg", msgidx);
				e.commit();
			}

			refreshMessages();

			if (eventType.equals("lock_open") || eventType.equals("event_pir")) {
				msgFlagSensitive = true;
				// Lock and motion events open media only when both kid and ksec are present: a
				// video with an image opens VideoActivity, an image alone downloads first, and no
				// image opens nothing.
				if (TextUtils.isEmpty(ksec) || TextUtils.isEmpty(kid)) {
					return;
				}
				final CloudDeviceInfo eventDevice = CloudConfig.getCloudStorage().getDeviceInfo(eventDeviceId);
				final boolean isPano = eventDevice != null && "panocam".equals(eventDevice.getCat());
				if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(imgUrl)) {
					if (TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(imgUrl)) {
						long msgId = msgContent.msgidx;
						final long[] downloadTime = {System.currentTimeMillis()};
						final int[] downloadTimes = {0};
						// Retry the image download up to 30 times, about once a second
						CloudMsgInfo.downloadImage(msgContent, new ICloudStorageCallback() {
							@Override
							public void onFile(int state, String s) {
								Log.d(TAG, "## getView >> downloadImg, " + downloadTimes[0] + "  onFile: " + state + ", file:" + s);
								// downloadTimes counts callbacks and downloadTime stores the last
								// attempt time. A failure reported 300 ms after the last attempt
								// sleeps 700 ms before retrying, never less than 10 ms; the 31st
								// callback falls through even on failure.
								if (downloadTimes[0]++ < 30) {
									if (state != 0 || TextUtils.isEmpty(s)) {
										try {
											Thread.sleep(Math.max(1000 - (System.currentTimeMillis() - downloadTime[0]), 10));
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										downloadTime[0] = System.currentTimeMillis();
										CloudMsgInfo.downloadImage(msgContent, this);
										return;
									}
								}
								// Opens the photo once the download ends or the retries run out.
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(context4, PhotoActivity.class);
										intent.putExtra("media_url", msgContent.getLocalImgPath());
										intent.putExtra("media_is_pano", isPano);
										intent.putExtra("media_is_pir", true);
										context4.startActivity(intent);
									}
								});
							}
						});
					} else {
						return;
					}
				} else {
					Intent intent = new Intent(context4, VideoActivity.class);
					intent.putExtra("media_url", msgContent.getVideo());
					intent.putExtra("media_aes", msgContent.getAeskey());
					intent.putExtra("media_kid", msgContent.kid);
					intent.putExtra("media_ksec", msgContent.ksec);
					intent.putExtra("media_time", msgContent.getTime());

					intent.putExtra("media_msg_bundle", msgContent);
					intent.putExtra("media_is_pano", isPano);
					intent.putExtra("media_is_pir", true);
					intent.putExtra("media_device_id", msgContent.getDeviceid());
					// This launch uses the fragment's startActivity, and unlike the other launches
					// it is not wrapped in a try.
					startActivity(intent);
				}
			}
		} else if (yCloudEvent.getType() == 10) {
			//refresh msg
			if (((MainActivity) getActivity()).getCurrentTab() != 2 && tabButtonView != null) {
				tabButtonView.findViewById(R.id.tab_imageview_redpoint).setVisibility(View.VISIBLE);
			}

			int size = yCloudEvent.getMsgList().size();
			Log.d(TAG, "get new msg list size:" + size);
			// While DoorRingActivity reports itself resumed, doorbell messages in the batch are
			// not stored.
			if (DoorRingActivity.isResumed) {
				for (int i = 0; i < size; i++) {
					MsgContent content = yCloudEvent.getMsgList().get(i);
					if (!content.getType().equals("event_doorbell")) {
						CloudConfig.getMsgStorage().insertMsg(content);
					}
				}
			} else {
				CloudConfig.getMsgStorage().insertMsgs(yCloudEvent.getMsgList());
			}
			msgFlagSensitive = true;

			boolean hasLowBatMessage = false;
			for (int i = 0; i < size; i++) {
				MsgContent msgContent = yCloudEvent.getMsgList().get(i);
				if (msgContent.getType().equals("event_battery")) {
					hasLowBatMessage = true;
				}
				// The age in seconds is taken as an absolute value: with now at 1000 a message at
				// 970 is 30 seconds old and rings, while one at 930 is 70 and does not.
				long alarmInterval = Math.abs(System.currentTimeMillis() / 1000 - msgContent.getTime());
				if (msgContent.getType().equals("event_doorbell") && alarmInterval < 60) {
					if (PreviewActivity.currentDevice != null) {
						boolean deviceMatch = PreviewActivity.currentDevice.deviceid.equals(msgContent.deviceid);
						PreviewActivity.onDoorbellRing(deviceMatch ? true : false);
						CloudConfig.getMsgStorage().updateDoorFlag(msgContent, 1);
						if (deviceMatch) {
							// When the preview shows the ringing camera, this return ends the
							// whole handler, so the remaining batch items, the notification and
							// the refresh are skipped.
							return;
						}
					}
					Intent intent = new Intent(context4, DoorRingActivity.class);
					intent.putExtra("key_door_data", msgContent);
					try {
						Log.d(TAG, "doorring from msg");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context4.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Only the first message in the batch can open the tamper alert; the device lookup
				// result is used without a null check.
				if (i == 0 && msgContent.getType().equals("event_tamper")) {
					CloudDeviceInfo cloudDeviceInfo = CloudConfig.getCloudStorage().getDeviceInfo(msgContent.getDeviceid());
					String deviceName = cloudDeviceInfo.getDevicename();
					String timeDetail = DateUtils.formatDateTime(msgContent.getTime() * 1000L);
					String allDeviceInformation = timeDetail + "\n" + deviceName + "\n" + getString(R.string.tamper_alarm_push_title);
					Intent intent = new Intent(context4, TamperAlertActivity.class);
					intent.putExtra("key_tamper_time", allDeviceInformation);
					intent.putExtra("key_tamper_device", msgContent.getDeviceid());
					context4.startActivity(intent);
				}
				// The day string uses DateUtils.dateFormat and is added only for devices whose
				// days are already cached; other devices are read from storage when
				// loadAvailableDays next runs.
				String msgTime = DateUtils.formatMillis(msgContent.getTime() * 1000L, DateUtils.dateFormat);
				if (availableDaysMap.get(msgContent.getDeviceid()) != null && !availableDaysMap.get(msgContent.getDeviceid()).contains(msgTime)) {
					availableDays = availableDaysMap.get(msgContent.getDeviceid());
					availableDays.add(msgTime);
					availableDaysMap.put(msgContent.getDeviceid(), availableDays);
				}
			}
			if (size != 0) {
				MsgContent mContent = yCloudEvent.getMsgList().get(0);
				// Only the first, index 0, message of the batch is notified, and only when the app
				// is in the background or the screen is off.
				if (VEyesApplication.isInBackground(context4)) {
					Log.d(TAG, "app is background");
					showEventNotification(mContent.getType(), mContent.getTime(), mContent.getDeviceid());
				} else {
					Log.d(TAG, "app is foreground");
					PowerManager pm = (PowerManager) context4.getSystemService(Context.POWER_SERVICE);
					boolean isScreenOn = pm.isScreenOn();
					if (!isScreenOn) {
						showEventNotification(mContent.getType(), mContent.getTime(), mContent.getDeviceid());
					}
				}
			}

			refreshMessages();
			if (hasLowBatMessage) {
				// Collects the latest stored message of every camera and passes them to
				// updateLowBatt, then posts a type 21 CloudEvent. The list is empty only when
				// there are no cameras.
				lowBattMsgs.clear();
				for (int i = 0; i < cameraDevices.size(); i++) {
					MsgContent lastMsg = CloudConfig.getMsgStorage().getLatestMsg(cameraDevices.get(i).getDeviceid());
					lowBattMsgs.add(lastMsg);
				}

				if (lowBattMsgs.size() == 0) {
					return;
				}

				CloudDeviceInfo.updateLowBatt(cameraDevices, lowBattMsgs);
				CloudEvent cloudEvent = new CloudEvent(21);
				EventBus.getDefault().post(cloudEvent);
			}
		} else if (yCloudEvent.getType() == 25) {
			// Dropping the cache makes the next loadAvailableDays read fresh days from storage.
			availableDaysMap.clear();
			refreshMessages();
		}
	}

	/**
	 * A cached list is passed to the calendar as the same object; a cache miss reads storage using
	 * selectedDevice's id, which every caller passes as deviceID anyway, and caches the result.
	 */
	private void loadAvailableDays(String deviceID) {
		if (availableDaysMap.containsKey(deviceID)) {
			ArrayList<String> days = availableDaysMap.get(deviceID);
			calendarView.setAvailableDay(days);
		} else {
			availableDays = CloudConfig.getMsgStorage().getMsgDays(selectedDevice.getDeviceid());
			availableDaysMap.put(deviceID, availableDays);
			calendarView.setAvailableDay(availableDays);
		}
	}

	public void setTabButtonView(TabButtonView tabButtonView) {
		this.tabButtonView = tabButtonView;
	}

	public void setNeedRefresh(boolean needRefresh) {
		// Copies the argument into needRefreshOnShow, which the next onHiddenChanged reads.
		if (needRefresh) {
			needRefreshOnShow = true;
		} else {
			needRefreshOnShow = false;
		}
	}

	public void selectDevice(String deviceId) {
		// Returns early when nothing is selected, the list is empty, the id is empty, or the
		// camera is already selected.
		if (selectedDevice == null || cameraDevices.size() == 0) {
			return;
		}
		if (deviceId == null || deviceId.length() == 0) {
			return;
		}
		if (selectedDevice.deviceid.equals(deviceId)) {
			return;
		}

		// When no camera matches, selectedDevice stays as it was and index 0 is saved; the serial
		// fallback below then reads cameraDevices at index 0.
		int position = 0;
		for (int i = 0; i < cameraDevices.size(); i++) {
			if (deviceId.equals(cameraDevices.get(i).deviceid)) {
				selectedDevice = cameraDevices.get(i);
				position = i;
				break;
			}
		}
		if (position >= cameraDevices.size()) {
			position = 0;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("select_position", position);
		editor.commit();

		if (selectedDevice.getDevicename().length() != 0) {
			cameraNameText.setText(selectedDevice.getDevicename());
		} else {
			cameraNameText.setText(cameraDevices.get(position).getSerialnum());
		}
		loadAvailableDays(selectedDevice.getDeviceid());
		refreshMessages();
	}

	public void delayRefreshTabControl() {
		// After 2 seconds, tabControlView, which must be a TabControlView for the cast, is told to
		// refresh.
		uiHandler.postDelayed(new Runnable() {
			public void run() {
				((TabControlView) tabControlView).refresh();
			}
		}, 2000);
	}

	/**
	 * Opens the adapter's first item, which the sort makes the newest, the same way an item tap
	 * does; with an empty list it returns early.
	 */
	public void openLatestMsg() {
		Object obj = msgAdapter.getItem(0);
		if(obj == null) {
			return;
		}

		final MsgContent msgContent = (MsgContent)obj;

		CloudConfig.getMsgStorage().updateFlag(msgContent, 1);
		msgContent.flag = 1;
		msgFlagSensitive = true;
		String type = msgContent.getType();

		Log.d(TAG, "MSGINFO = " + msgContent.toString());

		if (type.equals("event_battery")) {
			VEyesApplication.showToast(R.string.event_battery);
		} else if (type.equals("event_batlow_poff")) {
			VEyesApplication.showToast(R.string.event_batlow_poff);
		} else {

			Intent intent = null;
			if (TextUtils.isEmpty(msgContent.getVideo())) {
				if (TextUtils.isEmpty(msgContent.getImg())) {
					return;
				}
				final long[] downloadTime = {System.currentTimeMillis()};
				final int[] downloadTimes = {0};
				// Starts the same retrying image download as the lock and motion event path, but
				// with no step that opens the photo when it ends.
				CloudMsgInfo.downloadImage(msgContent, new ICloudStorageCallback() {
					@Override
					public void onFile(int state, String s) {
						Log.d(TAG, "## getView >> downloadImg, " + downloadTimes[0] + "  onFile: " + state + ", file:" + s);
						if (downloadTimes[0]++ < 30) {
							if (state != 0 || TextUtils.isEmpty(s)) {
								try {
									Thread.sleep(Math.max(1000 - (System.currentTimeMillis() - downloadTime[0]), 10));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								downloadTime[0] = System.currentTimeMillis();
								CloudMsgInfo.downloadImage(msgContent, this);
								return;
							}
						}
					}
				});
				try {
					// Blocks the calling thread for one second; the photo screen then opens
					// whether or not the download has finished.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				intent = new Intent(context4, PhotoActivity.class);
				intent.putExtra("media_url", msgContent.getLocalImgPath());
				intent.putExtra("media_is_pano", selectedDevice.getCat().equals("panocam"));
				intent.putExtra("media_is_pir", true);
			} else {
				intent = new Intent(context4, VideoActivity.class);
				intent.putExtra("media_url", msgContent.getVideo());
				intent.putExtra("media_aes", msgContent.getAeskey());

				intent.putExtra("media_time", msgContent.getTime());

				intent.putExtra("media_msg_bundle", msgContent);
				intent.putExtra("media_is_pano", selectedDevice.getCat().equals("panocam"));
				intent.putExtra("media_is_pir", true);
				intent.putExtra("media_device_id", selectedDevice.getDeviceid());
			}
			try {
				context4.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When the fragment is shown and a refresh was requested, it reloads once and clears the
		// request.
		if (!hidden) {
			if (needRefreshOnShow) {
				needRefreshOnShow = false;
				refreshMessages();
			}
		}
	}

	private DownloadCheckThread downloadCheckThread;

	// Every 3 seconds, marks downloaded messages whose local video file is gone as not downloaded
	private class DownloadCheckThread extends Thread {
		private final Object lock = new Object();

		private boolean paused = false;
		private boolean stopped = false;

		void pause() {
			// Only sets the flag; the loop notices it after its current 3 second sleep.
			paused = true;
		}

		void resumeChecking() {
			// The flag is cleared before notifyAll so the woken loop sees it and leaves its wait.
			paused = false;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		void stopChecking() {
			// Sets the flag, then wakes a paused loop so the inner while, which also checks
			// stopped, can exit.
			stopped = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		void awaitResume() {
			synchronized (lock) {
				try {
					// Waits until resumeChecking or stopChecking notifies; the caller's while loop
					// re-checks both flags after each wake.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			super.run();

			try {
				while (!stopped) {
					while(paused && !stopped) {
						awaitResume();
					}

					try {
						// Any exception in this block, including an interrupt during the sleep,
						// ends the thread through the return below.
						Thread.sleep(3000);
						if(msgList !=null && msgList.size() > 0) {
							for (CloudMsgInfo.MsgContent msgContent : msgList) {
								// For each message marked downloaded, the expected file is
								// alarmDir/day/deviceid/time.mp4, with day taken from the message
								// time in yyyy-MM-dd.
								if (msgContent.downflag == 1) {
									String url = msgContent.getVideo();
									String file = "";
									if (!"".equals(url)) {
										String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(msgContent.getTime() * 1000L));
										file = AppPrefs.alarmDir + "/" + day + "/" + msgContent.getDeviceid() + "/" + msgContent.getTime() + ".mp4";
									}

									File downFile = new File(file);
									if (!downFile.exists()) {
										CloudConfig.getMsgStorage().updateDownFlag(msgContent, 0);
										msgContent.downflag = 0;
										// If the fragment is detached, getActivity returns null
										// and the resulting exception ends the thread through the
										// catch below.
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												msgAdapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
						}
					} catch (Exception e) {
						return;
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the selected messages of selectedDevice in storage and through CloudUtil, then on
	 * the handler's thread reports the result, reloads the list and removes the local photo and
	 * video files.
	 */
	private class DeleteMsgThread extends Thread {
		private boolean finished = false;
		private boolean deleteRemote = false;

		public DeleteMsgThread(boolean deleteRemote) {
			this.deleteRemote = deleteRemote;
		}

		@Override
		public void run() {
			// Removing before sending keeps only one pending show request in the queue.
			uiHandler.removeMessages(2001);
			uiHandler.sendEmptyMessage(2001);

			// The ids are copied from selectedMsgs before the storage call.
			long[] msgids = new long[selectedMsgs.size()];
			for (int i = 0; i < selectedMsgs.size(); ++i) {
				msgids[i] = selectedMsgs.get(i).getMsgidx();
			}

			// Only the storage call's result decides the toast; the CloudUtil call's result is not
			// used.
			final boolean a = CloudConfig.getMsgStorage().deleteMsgs(selectedDevice.getDeviceid(), deleteRemote, msgids);
			CloudUtil.getInstance().msgDelete(selectedDevice.getDeviceid(), deleteRemote, msgids, 0, 0);
			uiHandler.removeMessages(2000);
			uiHandler.sendEmptyMessage(2000);

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (a) {
						VEyesApplication.showToast(R.string.tip_delete_success);
						Log.d(TAG, "Delete success");
					} else {
						VEyesApplication.showToast(R.string.tip_delete_fail);
						Log.d(TAG, "Delete unsuccessful");
					}
					setSelectBarVisible(false);
					refreshMessages();

					// The local files are deleted from selectedMsgs before it is cleared, so the
					// clear must stay last.
					for (int i = 0; i < selectedMsgs.size(); i++) {
						File photoFile = new File(selectedMsgs.get(i).getLocalImgPath());
						if (photoFile.exists()) {
							photoFile.delete();
						}
						File videoFile = new File(selectedMsgs.get(i).getLocalVideoPath());
						if (videoFile.exists()) {
							videoFile.delete();
						}
					}

					selectedMsgs.clear();
				}
			});
		}
	}

	/**
	 * Message 2001 shows the delete progress dialog and 2000 closes it; posted runnables from the
	 * delete and download paths also run here.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2001:
					progressDialog.show();
					break;

				case 2000:
					progressDialog.dismiss();
					break;
			}
		}
	};

	/**
	 * Static, so one flag is shared by every instance; set wherever messages change and consumed
	 * by onResume.
	 */
	public static boolean msgFlagSensitive = false;
	/**
	 * Scratch reference to the day list most recently loaded or edited; the same object is also
	 * stored in availableDaysMap.
	 */
	private ArrayList<String> availableDays = new ArrayList<String>();
	/**
	 * Read as year, month, day in initViews; as a field initializer it is set before onCreate
	 * runs.
	 */
	private int[] todayYmd = CalendarDefaults.getToday();
}
