/*
 * Persistent record of one download, stored by ORMLite in the downloadentry table with id as its
 * primary key. Besides the sources url1 to url3 and descriptive fields, it carries progress state
 * that is changed in place: byte counts, status, pause and cancel flags, and tryTimes. Equality
 * and hashing use only id, so two entries with the same id match in collections whatever their
 * other fields hold.
 */
package com.dalsaria.flames.phrike.model;

import android.text.TextUtils;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

@DatabaseTable(tableName = "downloadentry")
public class DownloadEntry implements Serializable, Cloneable {
    /**
     * 数据库主键id
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String packName;

    @DatabaseField
    public String url1;

    @DatabaseField
    public String url2;

    @DatabaseField
    public String url3;

    @DatabaseField
    public String tempUrl;

    @DatabaseField
    public String title;

    @DatabaseField
    public String versionCode;

    @DatabaseField
    public String versionName;

    /**
     * 已下载数据长度
     */
    @DatabaseField
    public int currentLength = 0;

    /**
     * APK的总长度
     */
    @DatabaseField
    public int totalLength = 0;

    /**
     * APK的MD5值
     */
    @DatabaseField
    public String md5v;

    @DatabaseField
    public int streamLength;

    @DatabaseField
    public DownloadStatus status = DownloadStatus.idle;

    @DatabaseField
    public boolean isSupportRange;

    /**
     * 图标
     */
    @DatabaseField
    public String icon;

    @DatabaseField
    public double progress;

    @DatabaseField
    public boolean isPaused = false;

    @DatabaseField
    public boolean isCancelled = false;

    /**
     * 文件路径
     */
    @DatabaseField
    public String filePath;

    @DatabaseField
    public int tryTimes;

    @DatabaseField
    public String extraInfo;

    public DownloadEntry() {
    }

    /**
     * url becomes url1. The progress fields keep their defaults, so a new entry starts with
     * currentLength 0, status idle and both flags false.
     */
    public DownloadEntry(String id, String url, String packName, String md5v, int totalLength, String url2, String url3,
                         String title, String icon, String versionName, String versionCode) {
        this.url1 = url;
        this.id = id;
        this.packName = packName;
        this.totalLength = totalLength;
        this.url2 = url2;
        this.url3 = url3;
        this.md5v = md5v;
        this.title = title;
        this.icon = icon;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    /**
     * 设置附加信息
     */
    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    /**
     * 刷新状态，并删除已下载的文件
     */
    public void reset() {
        // Only the byte count, the flags and the path are cleared; status, progress, totalLength
        // and tryTimes keep their values.
        currentLength = 0;
        isPaused = false;
        isCancelled = false;
        filePath = "";
        // The file is found through DownloadConfig by id, not through filePath, so the deletion
        // still works after filePath was blanked above.
        File file = DownloadConfig.getInstance().getFile(id);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    @Override
    public String toString() {
        // Omits title, icon, the version fields, filePath, extraInfo and isCancelled.
        return "DownloadEntry{" +
                "id='" + id + '\'' +
                ", url1='" + url1 + '\'' +
                ", url2='" + url2 + '\'' +
                ", url3='" + url3 + '\'' +
                ", tempUrl='" + tempUrl + '\'' +
                ", currentLength=" + currentLength +
                ", totalLength=" + totalLength +
                ", streamLength=" + streamLength +
                ", status=" + status +
                ", isSupportRange=" + isSupportRange +
                ", progress=" + progress +
                ", packName='" + packName + '\'' +
                ", isPaused=" + isPaused +
                ", md5v='" + md5v + '\'' +
                ", tryTimes=" + tryTimes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals tolerates null ids on either side.
        return o instanceof DownloadEntry && TextUtils.equals(id, ((DownloadEntry) o).id);
    }

    @Override
    public int hashCode() {
        // Requires a non-null id; a null id throws NullPointerException here.
        return id.hashCode();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy. Every field is a primitive, a String or an enum, so
        // the copy shares no mutable state.
        return super.clone();
    }
}
