/*
 * Holds one gallery entry, local or remote, as a plain Serializable record with public fields that
 * the adapter reads and writes directly. It carries file metadata, the remote URLs and server
 * names, and UI state such as selection, download progress and the cached size text. getLocalPath
 * and headerId connect an entry to the local thumbnail cache and to the date-grouped grid.
 */
package com.privaria.gallery;

import com.privaria.AppPrefs;

import java.io.Serializable;

public class FileInfo implements Serializable {
	public String name; 						// file name
	public String path; 						// file path
	public String thumbnailPath;
	/**
	 * Display text for fileSize, filled lazily by the grid adapter when null or empty.
	 */
	public String sizeText;
	public String durationText;
	public long modifyTime; 					// modify time in milliseconds
	public int width;
	public int height;
	public int duration;
	
	public boolean isDirectory; 				// true if folder
	public long fileSize = 0;
	public int fileType = 0;
	
	public boolean selected; 					// true if is selected
	/**
	 * Grouping key for the sticky headers; entries sharing it appear under one date header.
	 */
	public int headerId;
	
	public boolean downloading = false;
	/**
	 * Shown by the adapter as a percentage, with 0 meaning still waiting to start.
	 */
	public int downloadProgress = 0;
	public int subCount = 0;
	
	public String url = null;
	public String thumbnailUrl = null;
	public String shareUrl;
	
	public String serverFileName;
	public String serverThumbnailFileName;
	public boolean downloaded = false;
	
	public FileInfo(){}
	
	public FileInfo(String name, boolean isDir) {
		this.name = name;
		this.isDirectory = isDir;
		this.selected = false;
	}
	
	public String getLocalPath() {
		// Always built from AppPrefs.cameraDir and name, ignoring the path field; it also serves
		// as the local thumbnail cache key.
		return AppPrefs.cameraDir + "/" + name;
	}
	
	public int getHeaderId() {
		return headerId;
	}
	
	public void setHeaderId(int headerId) {
		this.headerId = headerId;
	}
	
	@Override
	public String toString() {
		// Several labels differ from the field names, for example "size" is sizeText and "lsize"
		// is fileSize.
		return "FileInfo{" +
				"name='" + name + '\'' +
				", path='" + path + '\'' +
				", thumbnailPath='" + thumbnailPath + '\'' +
				", size='" + sizeText + '\'' +
				", sduration='" + durationText + '\'' +
				", selected=" + selected +
				", fileType=" + fileType +
				", isDirectory=" + isDirectory +
				", modifytime=" + modifyTime +
				", lsize=" + fileSize +
				", width=" + width +
				", height=" + height +
				", duration=" + duration +
				", downloading=" + downloading +
				", downloadProgress=" + downloadProgress +
				", sub=" + subCount +
				", url='" + url + '\'' +
				", thunbnailUrl='" + thumbnailUrl + '\'' +
				", shareUrl='" + shareUrl + '\'' +
				", serverFileName='" + serverFileName + '\'' +
				", serverThumbnailFileName='" + serverThumbnailFileName + '\'' +
				", downloaded=" + downloaded +
				", headerId=" + headerId +
				'}';
	}
}
