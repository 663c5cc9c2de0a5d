/*
 * Lists the media files of the camera folder in a sticky-header grid and opens the one that is
 * tapped. On every onResume, and every time the tab is shown again, loadFiles rescans the folder
 * into the shared files list, sorts it and builds a new adapter over it, so the grid and the click
 * handler always index the same list. The adapter is registered with the process-wide thumbnail
 * cache so thumbnails finished later can reach it. It is unregistered whenever it is replaced or
 * the view goes away.
 */
package com.privaria.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvevan.veyes.R;
import com.privaria.AppPrefs;
import com.privaria.gallery.FileGridListAdapter;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.StartupInit;
import com.privaria.util.file.FileTypes;
import com.privaria.widget.TabControlView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Album tab: the photos and videos saved in the app's camera folder, newest first, grouped by day.
 * A tap opens a photo in PhotoActivity and a video in VideoActivity; the live view's panoramas
 * (Pano_ photos, Panolivestream clips) open as panoramas.
 */
public class TabAlbumFragment extends BaseFragment {

    private TabControlView tabControlView;
    private StickyGridHeadersGridView gridView;
    private TextView emptyView;
    private FileGridListAdapter adapter;
    /**
     * One list instance for the fragment's whole life. loadFiles clears and refills it in place,
     * and the adapter built there is given this same list.
     */
    private final List<FileInfo> files = new ArrayList<FileInfo>();

    public void setTabControlView(TabControlView tabControlView) {
        this.tabControlView = tabControlView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_album, container, false);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.album_grid);
        emptyView = (TextView) view.findViewById(R.id.album_empty);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes files directly; this matches the grid because the adapter is
                // built over that list in the same order.
                openFile(files.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFiles();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs swapped by hide and show get no onResume, so the rescan is done here when the tab
        // reappears.
        if (!hidden) {
            loadFiles();
        }
    }

    @Override
    public void onDestroyView() {
        // Without this, the cache's listener list would keep holding the old adapter after the
        // view is gone.
        if (adapter != null && StartupInit.getThumbnailCache() != null) {
            StartupInit.getThumbnailCache().removeListener(adapter);
        }
        super.onDestroyView();
    }

    private void loadFiles() {
        // Before onCreateView there is no grid to fill. A hidden tab is refreshed later, when
        // onHiddenChanged shows it again.
        if (gridView == null || isHidden()) {
            return;
        }
        files.clear();
        // listFiles gives null when the folder is missing or unreadable; the list then stays empty
        // and the empty text is shown.
        File[] list = new File(AppPrefs.cameraDir).listFiles();
        if (list != null) {
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            for (File file : list) {
                int type = FileTypes.getFileType(file.getName());
                // Folders, and files whose extension is neither photo nor video, are skipped.
                if (!file.isFile() || type == 0) {
                    continue;
                }
                FileInfo info = new FileInfo(file.getName(), false);
                info.path = file.getAbsolutePath();
                info.fileType = type;
                info.fileSize = file.length();
                info.modifyTime = file.lastModified();
                // The header id is the day read as an eight-digit number (year * 10000 + month *
                // 100 + day) in the device's time zone, so all files of one day share a header.
                info.setHeaderId(Integer.parseInt(day.format(new Date(info.modifyTime))));
                files.add(info);
            }
        }
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                // Comparing b before a gives newest first; Long.compare avoids the overflow that
                // subtracting the times could cause.
                return Long.compare(b.modifyTime, a.modifyTime);
            }
        });
        // The old adapter is removed from the cache before the new one is added, so this screen
        // never has two listeners registered.
        if (adapter != null && StartupInit.getThumbnailCache() != null) {
            StartupInit.getThumbnailCache().removeListener(adapter);
        }
        adapter = new FileGridListAdapter(getActivity(), files, false);
        if (StartupInit.getThumbnailCache() != null) {
            StartupInit.getThumbnailCache().addListener(adapter);
        }
        gridView.setAdapter(adapter);
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openFile(FileInfo info) {
        // Only type 2 (video) goes to VideoActivity; everything else in the list is a photo.
        Class<?> screen = FileTypes.getFileType(info.name) == 2 ? VideoActivity.class : PhotoActivity.class;
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra("media_url", info.getLocalPath());
        // The panorama flag rests only on the file-name prefix.
        intent.putExtra("media_is_pano", info.name.startsWith("Pano_") || info.name.startsWith("Panolivestream"));
        startActivity(intent);
    }
}
