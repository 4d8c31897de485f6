/*
 * Serializable, cloneable record of one download: a source URL with two alternate URLs, a
 * checksum, a local path, byte counts, progress, a status and display flags, all held in public
 * mutable fields. Identity rests on id alone, through hashCode and equals.
 */
package com.dalsaria.blankdoor.downloader.entity;

import java.io.Serializable;

public class DownloadEntry implements Serializable, Cloneable {

	/**
	 * Object.clone copies every field shallowly, so the copy shares the same String and status
	 * references.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public DownloadEntry() {
	}

	/**
	 * Sets only the identifying, source, checksum and total-length fields; status starts at idle
	 * and currentLength stays 0.
	 */
	public DownloadEntry(String id, String url, String reurl, String reurl2, String md5v, int totalLength) {
		this.url = url;
		this.id = id;
		this.totalLength = totalLength;
		this.reurl = reurl;
		this.reurl2 = reurl2;
		this.md5v = md5v;
	}

	public String id;
	public String name;
	public String url;
	public String reurl;
	public String reurl2;
	public String tempurl;
	public String filePath;
	public int currentLength = 0;
	public int totalLength = 0;
	public int streamLength;
	public DownloadStatus status = DownloadStatus.idle;
	public boolean isSupportRange;
	public int percent;
	public double progress;
	public String packName;
	public String icon;
	public boolean isPaused = false;
	public boolean isCannceled = false;
	public String md5v;
	public int trytimes;
	public boolean isVisiable = true;
	public boolean isShowSpaceError;

	/**
	 * Two entries compare equal when their hash codes match, and hashCode comes from id, so
	 * entries sharing an id are treated as one.
	 */
	@Override
	public boolean equals(Object o) {
		return o.hashCode() == hashCode();
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * filePath, isCannceled and isVisiable are left out of this text.
	 */
	@Override
	public String toString() {
		return "DownloadEntry{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", url='" + url + '\'' +
				", reurl='" + reurl + '\'' +
				", reurl2='" + reurl2 + '\'' +
				", tempurl='" + tempurl + '\'' +
				", currentLength=" + currentLength +
				", totalLength=" + totalLength +
				", streamLength=" + streamLength +
				", status=" + status +
				", isSupportRange=" + isSupportRange +
				", percent=" + percent +
				", progress=" + progress +
				", packName='" + packName + '\'' +
				", icon='" + icon + '\'' +
				", isPaused=" + isPaused +
				", md5v='" + md5v + '\'' +
				", trytimes=" + trytimes +
				", isShowSpaceError=" + isShowSpaceError +
				'}';
	}

}
