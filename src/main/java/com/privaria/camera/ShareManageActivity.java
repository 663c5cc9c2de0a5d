/*
 * Lists the friends one device is shared with and lets the user remove them, using CloudUtil
 * requests and CloudEvent replies delivered by EventBus. A type-12 reply replaces friendList and
 * posts message 1000 to the handler, which rebuilds the adapter and switches between the list and
 * the empty notice. A remove button sends a delete request, and the row disappears only when the
 * matching type-13 reply arrives. friendList is the one list shared by the activity and
 * FriendAdapter.
 */
package com.privaria.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.camera.qrcode.QrBaseActivity;
import com.privaria.cloud.CloudEvent;
import com.privaria.cloud.CloudFriendInfo;
import com.privaria.cloud.CloudUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ShareManageActivity extends QrBaseActivity {
	private static String LOG_TAG = "ShareManageActivity";

	private String deviceNickName;
	private String deviceId;

	private TextView nickNameText;
	private ListView friendListView;
	private TextView noShareText;

	private ArrayList<CloudFriendInfo> friendList = new ArrayList<>();
	private FriendAdapter friendAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_manage);

		// Both extras are required; calling toString on a missing one throws.
		deviceNickName = getIntent().getStringExtra("device_nick_name").toString();
		deviceId = getIntent().getStringExtra("device_id").toString();
		nickNameText = (TextView) findViewById(R.id.share_camera_nick_name);

		nickNameText.setText(deviceNickName);
		friendListView = (ListView) findViewById(R.id.share_manage_list);

		setTitle(R.string.admin_manage_camera);
		noShareText = (TextView) findViewById(R.id.camera_no_share);

		// Registered before the request, so the reply is not missed. The request is only sent for a
		// non-empty device id.
		EventBus.getDefault().register(this);
		if (deviceId != null && deviceId.length() != 0) {
			CloudUtil.getInstance().friendListReq(deviceId);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops event delivery once the activity is gone.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Builds a fresh adapter over the same friendList each time; an empty list hides the list view
	 * and shows the no-share text instead.
	 */
	private void refreshFriendList() {
		friendAdapter = new FriendAdapter(this, friendList);
		friendListView.setAdapter(friendAdapter);
		if (friendList.size() == 0) {
			noShareText.setVisibility(View.VISIBLE);
			friendListView.setVisibility(View.GONE);
		} else {
			noShareText.setVisibility(View.GONE);
			friendListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles friend list and friend delete responses from the cloud socket.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnCloudSocketEvent(CloudEvent event) {
		if (event != null) {
			switch (event.getType()) {
			case 12: // friend list response
				friendList.clear();
				friendList.addAll(event.getFriendList());
				// The refresh is posted to the handler rather than done inline, so it runs on a
				// later pass of the main looper.
				handler.sendEmptyMessage(1000);

				break;
			case 13: // friend delete response
				JSONObject jso = event.getJso();
				String deviceId_response = jso.optString("deviceid");
				String friendUuid = jso.optString("frienduuid");
				// Replies for a different device are ignored.
				if (!deviceId.equals(deviceId_response)) {
					Log.e(LOG_TAG, "error: device id is not expected,return");
					return;
				}
				// Removes only the first friend with that uuid, or nothing if none matches.
				for (int i = 0; i < friendList.size(); i++) {
					if (friendUuid.equals(friendList.get(i).getUuid())) {
						friendList.remove(i);
						break;
					}
				}
				// Null until the first list reply has been shown.
				if (friendAdapter != null)
					friendAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Caches a row's views so a recycled row skips findViewById.
	 */
	private static class FriendViewHolder {
		ImageView headImage;
		TextView shareFlagText;
		TextView removeButton;

	}

	class FriendAdapter extends BaseAdapter {

		Context context;
		ArrayList<CloudFriendInfo> friends;
		LayoutInflater inflater;

		/**
		 * Keeps the caller's list reference, so removals made in the activity show on
		 * notifyDataSetChanged.
		 */
		public FriendAdapter(Context context, ArrayList<CloudFriendInfo> friends) {
			super();
			this.context = context;
			this.friends = friends;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return friends.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			FriendViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_list_item, null);
				holder = new FriendViewHolder();
				holder.headImage = (ImageView) convertView.findViewById(R.id.imageview_user_head);
				holder.shareFlagText = (TextView) convertView.findViewById(R.id.textview_share_flag);
				holder.removeButton = (TextView) convertView.findViewById(R.id.btn_share_remove);
				convertView.setTag(holder);
			} else {
				holder = (FriendViewHolder) convertView.getTag();
			}
			holder.shareFlagText.setText(friends.get(position).getNickname());

			String faceUrl = null;
			String faceImgHash = friends.get(position).getImg();
			// A null or blank image string leaves faceUrl null, and Picasso then shows only the
			// placeholder.
			if (faceImgHash != null && faceImgHash.trim().length() != 0) {
				faceUrl = faceImgHash;
			}
			Picasso.with(this.context).load(faceUrl).resize(150,
					150).centerCrop().placeholder(R.drawable.me_selected).into(holder.headImage);

			// A new listener is set on each bind, so a recycled row deletes the friend at its
			// current position.
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "delete user bond relation with:" + friends.get(position).getUuid());
					CloudUtil.getInstance().friendDeleteReq(deviceId, friends.get(position).getUuid());
				}
			});
			return convertView;
		}
	}

	@Override
	public void onNextStep() {
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled on the
	 * main looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				refreshFriendList();
				break;
			default:
				break;
			}
		}
	};

}
