/*
 * Holds the persisted state of one download task as an ORMLite row in the downloadentry table,
 * keyed by id. Callers fill in the URLs, checksum and app metadata through the full constructor,
 * then update the progress fields and status as the download runs. reset() puts an entry back to
 * its starting state and removes its local file. equals and hashCode make two entries with the
 * same id interchangeable in sets and maps.
 */
package com.dalsaria.phrike.download;

import com.dalsaria.phrike.config.DownloadConfig;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

@DatabaseTable(tableName = "downloadentry")
public class DownloadEntry implements Serializable, Cloneable {

    /**
     * Primary key; equals and hashCode dereference it, so it must be set before an entry is
     * compared or hashed.
     */
    @DatabaseField(id = true)
    public String id;//任务Id

    @DatabaseField
    public String url1;//下载链接1
    @DatabaseField
    public String url2;//下载链接2
    @DatabaseField
    public String url3;//下载链接3

    @DatabaseField
    public String tempUrl;//临时链接

    @DatabaseField
    public String md5v;//Md5校验

    @DatabaseField
    public String title;//名字
    @DatabaseField
    public String icon;//图标
    @DatabaseField
    public String versionCode;// 版本号
    @DatabaseField
    public String versionName;// 版本名称
    @DatabaseField
    public String packName;// 包名

    @DatabaseField
    public int currentLength = 0;//当前下载的长度

    @DatabaseField
    public int totalLength = 0;//文件总长度

    @DatabaseField
    public DownloadStatus status = DownloadStatus.idle;//下载的状态

    @DatabaseField
    public boolean isSupportRange;//是否支持断点续传

    @DatabaseField
    public double progress;//文件进度

    @DatabaseField
    public boolean isPaused = false;//是否暂停了

    @DatabaseField
    public boolean isCancelled = false;//是否取消了

    @DatabaseField
    public int streamLength;//流的长度

    @DatabaseField
    public int tryTimes;//尝试次数

    @DatabaseField
    public String filePath;//本地文件地址

    @DatabaseField
    public String extraInfo;//额外信息

    public DownloadEntry() {
    }

    /**
     * fileSize becomes totalLength; the progress, status and path fields keep their defaults.
     */
    public DownloadEntry(String id, String url1, String packName, String md5v, int fileSize, String url2, String url3, String title, String icon, String versionName, String versionCode) {
        this.url1 = url1;
        this.id = id;
        this.packName = packName;
        this.totalLength = fileSize;
        this.url2 = url2;
        this.url3 = url3;
        this.md5v = md5v;
        this.title = title;
        this.icon = icon;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Clears the progress counter, the pause and cancel flags and the path, then deletes the file
     * DownloadConfig maps to this id, so the next run starts from byte zero. status, progress,
     * totalLength and tryTimes are left as they were.
     */
    public void reset() {
        currentLength = 0;
        isPaused = false;
        isCancelled = false;
        filePath = "";
        File file = DownloadConfig.getInstance().getEntryFile(id);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    @Override
    public String toString() {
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

    /**
     * Identity is the id alone, so two entries with different URLs or progress but the same id are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DownloadEntry && id.equals(((DownloadEntry) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Object.clone gives a field-by-field copy; every field is a String, primitive or enum, so the
     * copy shares nothing that can change.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
