/*
 * Shows gallery files as a grid of thumbnail cells grouped under sticky date headers, for either a
 * local camera folder or a remote list. getView binds each FileInfo's thumbnail, type icon,
 * download state, time text, size and checkbox. Thumbnails come from Picasso URLs when isRemote is
 * set and from StartupInit's thumbnail cache otherwise. The selection flags and setters only store
 * state and call notifyDataSetChanged, so getView redraws every visible cell from the current
 * fields. onThumbnailCacheDone2 triggers the same redraw when a cached thumbnail for a listed file
 * becomes ready.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.pelvevan.veyes.R;
import com.privaria.util.StartupInit;
import com.privaria.util.file.FileTypes;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileGridListAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter, StartupInit.ThumbnailCacheListener {

	private static final String TAG = "VEyes_FileGridListAdapter";

	private Context context;
	private LayoutInflater inflater;
	private List<FileInfo> fileList = null;

	/**
	 * Date-only pattern for the header titles, so items of one day read alike.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private boolean selectionMode = false;
	
	private boolean isRemote = false;
	private int itemHeight;
	
	/**
	 * Position whose text colours are left as they are in getView; INVALID_POSITION means none.
	 * setSelectionMode resets it.
	 */
	private int selectedPosition = GridView.INVALID_POSITION;

	public FileGridListAdapter(Context context, List<FileInfo> fileList, boolean isRemote) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fileList = fileList;
		this.isRemote = isRemote;
		
		// The context must be an Activity or this cast throws, and fileList must be non-null here,
		// although getCount and getItem tolerate null later.
		Activity act = (Activity) context;
		int screenWidth = act.getWindowManager().getDefaultDisplay().getWidth();
		// Cell height is fixed once at construction, for example with a screen width of 1080 px
		// and a density of 3: one item gives 540 + 30 = 570 px, and more items give 360 + 60 = 420
		// px.
		if(fileList.size() == 1){
			itemHeight = (screenWidth/2) + dpToPx(10);
		}else {
			itemHeight = (screenWidth/3) + dpToPx(20);
		}

	}

	public void setSelectionMode(boolean mode) {
		selectionMode = mode;
		selectedPosition = GridView.INVALID_POSITION;
		notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Object getItem(int i) {
		return fileList == null ? null : (FileInfo) fileList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ItemHolder holder;
		FileInfo fileInfo = fileList.get(position);
		if (convertView == null) {
			// Inflated with no parent, so the layout params are set explicitly to give each cell
			// the precomputed itemHeight.
			convertView = inflater.inflate(R.layout.grid_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			holder = new ItemHolder();
			holder.container = convertView.findViewById(R.id.item_container);
			holder.dateText = (TextView) convertView.findViewById(R.id.item_date);
			holder.sizeText = (TextView) convertView.findViewById(R.id.item_size);
			holder.progressText = (TextView) convertView.findViewById(R.id.download_progress);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.item_img);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.item_type);
			holder.selectBox = (CheckBox)convertView.findViewById(R.id.select_box);
			holder.progressBar = (SquareProgressBar)convertView.findViewById(R.id.download_progressbar);
		
			convertView.setTag(holder);
		} else {
			// Recycled cells reuse their cached holder, so every field below must be reset on each
			// call or it keeps the previous item's state.
			holder = (ItemHolder) convertView.getTag();
		}
		
		holder.container.setBackgroundResource(R.drawable.press_selector);
		
		if (isRemote) {
			String thumbPath = null;
			// Falls back to the full file URL when no thumbnail URL is known; Picasso crops to
			// 320x320 and shows the loading drawable both while loading and on error.
			if (fileInfo.thumbnailUrl != null) {
				thumbPath = fileInfo.thumbnailUrl;
			}else {
				thumbPath = fileInfo.url;
			}
			Log.d(TAG, " thumbnailUrl=" + thumbPath);
			Picasso.with(context).load(thumbPath).resize(320, 320).centerCrop()
					.placeholder(R.drawable.download_loading)
					.error(R.drawable.download_loading).into(holder.thumbnail);
		} else {
			// show thumbnail image
			String videoPath = fileInfo.getLocalPath();
			Log.d(TAG, " getView() video Path=" + videoPath);
			// Cache key and path are both the local path, and type 3 matches what
			// onThumbnailCacheDone2 checks for local lists; a null result shows the sample image
			// for now.
			Bitmap bitmap = StartupInit.getThumbnailCache().loadThumbnail(
					videoPath, videoPath, 3);
			if (bitmap == null) {
				holder.thumbnail.setImageResource(R.drawable.device_snap_sample);
			} else {
				holder.thumbnail.setImageBitmap(bitmap);
			}
		}

		// show file type image
		if (FileTypes.getFileType(fileInfo.name) == 2) {
			holder.typeIcon.setVisibility(ImageView.VISIBLE);
		} else {
			holder.typeIcon.setVisibility(ImageView.GONE);
		}

		// show downloading progress
		if (fileInfo.downloading) {
			holder.progressBar.setVisibility(ProgressBar.VISIBLE);
			holder.progressBar.setProgress((int) fileInfo.downloadProgress);
			holder.progressText.setVisibility(ProgressBar.VISIBLE);
			// A progress of 0 shows the waiting text rather than "0%".
			if ((int) fileInfo.downloadProgress == 0) {
				holder.progressText.setText(R.string.wait_for_download);
			} else {
				holder.progressText.setText((int) fileInfo.downloadProgress + "%");
			}
		} else if(fileInfo.downloaded){//download completed
			holder.progressBar.setVisibility(ProgressBar.INVISIBLE);
			holder.progressText.setVisibility(ProgressBar.VISIBLE);
			holder.progressText.setText(R.string.download_completed);
		}else{
			holder.progressText.setVisibility(TextView.INVISIBLE);
			holder.progressBar.setVisibility(ProgressBar.INVISIBLE);
			holder.progressText.setText("");
		}
		
		// Prefers a time parsed from the file name; otherwise only the time of day from modifyTime
		// is shown, since the header already gives the date.
		String date = GalleryUtil.formatTimeFromName(fileInfo.name);
		if(date == null){
			long modtime = fileInfo.modifyTime;
			
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fmt.applyPattern("HH:mm:ss");
			date = fmt.format(new Date(modtime));
		}
		holder.dateText.setText(date);
		
		// The formatted size is cached on the FileInfo, so it is only computed when the field is
		// null or empty.
		if(fileInfo.sizeText == null || (fileInfo.sizeText != null && fileInfo.sizeText.isEmpty())) {
			fileInfo.sizeText = GalleryUtil.formatFileSize(fileInfo.fileSize);
		}
		holder.sizeText.setText(fileInfo.sizeText);
		
		// Rows other than selectedPosition get the default grey size and hint-coloured date; in
		// selection mode the block below decides the colours instead.
		if(selectedPosition != position) {
			holder.sizeText.setTextColor(0xFFA3A3A3);
			holder.dateText.setTextColor(context.getResources().getColor(R.color.hint_font_color));
		}
		
		// show checkbox or not
		if (selectionMode) {
			holder.selectBox.setVisibility(CheckBox.VISIBLE);
			holder.selectBox.setChecked(fileInfo.selected);
			
			if(fileInfo.selected){
				holder.sizeText.setTextColor(0xFF907B4F);
				holder.dateText.setTextColor(0xFF907B4F);
			}else{
				holder.sizeText.setTextColor(0xFFA3A3A3);
				holder.dateText.setTextColor(context.getResources().getColor(R.color.hint_font_color));
			}
		} else {
			holder.selectBox.setVisibility(CheckBox.GONE);
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int i) {
		// Items with equal header ids are grouped under one sticky header.
		return fileList.get(i).getHeaderId();
	}

	@Override
	public View getHeaderView(int i, View convertView, ViewGroup parent) {
		DateHeaderHolder holder;
		FileInfo fileInfo = fileList.get(i);
		if (convertView == null) {
			Log.d(TAG, "getHeaderView() convertView == null position = " + i);
			convertView = inflater.inflate(R.layout.list_header, null);
			holder = new DateHeaderHolder();
			holder.dateTitle = (TextView) convertView
					.findViewById(R.id.title_date);
			convertView.setTag(holder);
		} else {
			holder = (DateHeaderHolder) convertView.getTag();
		}

		// The title comes from the modifyTime of the item at i, formatted with the shared
		// date-only pattern.
		Date date = new Date(fileInfo.modifyTime);
		holder.dateTitle.setText(dateFormat.format(date));

		return convertView;
	}

	private class ItemHolder {
		View container;
		TextView sizeText; // size
		TextView dateText; // time
		TextView progressText; // downloading percent
		ImageView thumbnail; // thumb
		ImageView typeIcon; // video or photo
		CheckBox selectBox;
		SquareProgressBar progressBar; // download progress bar
	}

	private class DateHeaderHolder {
		TextView dateTitle;
	}

    @Override
    public void onThumbnailCacheDone2(String key, String path, int type, Bitmap bmp) {
		// Remote lists redraw on any type 1 or 2 result. Local lists redraw only for type 3
		// results whose key equals a listed file's local path, at most once per callback.
		if (isRemote && ((type == 1)||(type == 2))) {
			Log.d(TAG, "onThumbnailCacheDone()->notifyDataSetChanged()  mRemote bitmap has changed ");
			notifyDataSetChanged();
		} else if (!isRemote && type == 3) {
			for (FileInfo i : fileList) {
				if (key.equals(i.getLocalPath())) {
					Log.d(TAG, "onThumbnailCacheDone() new bitmap=" + key);
					notifyDataSetChanged();
					break;
				}
			}
		}
    }
    private int dpToPx(float dp) {
        // Rounds to the nearest pixel, for example 10 dp at a density of 2.625 gives 26.25 + 0.5,
        // which truncates to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
