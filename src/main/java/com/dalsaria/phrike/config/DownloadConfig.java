/*
 * Holds the download settings that DownloadManager and DownloadService read: the task limit, the
 * click interval and whether work resumes after a restart. It also remembers the last download
 * directory that was given permissions. Static helpers look up an entry's file through
 * DownloadDao, run chmod on paths, and ask StatFs for free and total space. None of the settings
 * has a setter, so the values below are the ones in effect.
 */
package com.dalsaria.phrike.config;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalsaria.phrike.db.DownloadDao;
import com.dalsaria.phrike.download.DownloadEntry;

import java.io.File;
import java.io.IOException;

public class DownloadConfig {
	
	private static DownloadConfig instance;

	/**
	 * Folder name that DownloadManager appends to the external storage root when it tries its
	 * second directory.
	 */
	public final String downloadFolder = "/dangbeimarket_download";
	private int maxTasks = 1;
	private int retryCount = 1;
	/**
	 * Minimum gap in milliseconds between accepted DownloadManager calls; isIntervalElapsed
	 * compares against it.
	 */
	private int clickIntervalMs = 400;
	private boolean resumable = true;
	public static Context appContext;
	/**
	 * Stays empty until DownloadManager.getOrCreateFile first places a file. Because of that, the
	 * first non-empty folder it resolves always counts as a change and gets chmod applied.
	 */
	private static String downloadDir = "";

	private DownloadConfig() {

	}

	public static DownloadConfig getInstance() {
		if (instance == null) {
			synchronized (DownloadConfig.class) {
				instance = new DownloadConfig();
			}
		}
		return instance;
	}

	public int getMaxTasks() {
		return maxTasks;
	}

	public int getClickIntervalMs() {
		return clickIntervalMs;
	}

	public boolean isResumable() {
		return resumable;
	}

	/**
	 * Returns null when there is no record or its filePath is empty. Callers read null as "no file
	 * yet".
	 */
	public File getEntryFile(String id) {
		DownloadEntry downloadEntry = DownloadDao.getInstance().queryById(id);
		return downloadEntry != null
				&& !TextUtils.isEmpty(downloadEntry.filePath) ? new File(
				downloadEntry.filePath) : null;
	}

	/**
	 * 给指定的文件或目录设置所有者可写、其他用户可读的权限(chmod 755)
	 *
	 * @param filePath 文件路径
	 */
	public static void makeWorldReadable(String filePath) {
		try {
			// Waits for the chmod process and releases its streams; its exit status is ignored.
			String[] command = {"chmod", "755", filePath};
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			process.destroy();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取下载目录
	 *
	 * @return : 返回目录路径
	 */
	public static String getDownloadDir() {
		return downloadDir;
	}

	/**
	 * 设置当前下载目录
	 *
	 * @param dir 目录路径
	 */
	public static void setDownloadDir(String dir) {
		downloadDir = dir;
	}

	/**
	 * 获取指定目录的磁盘可用空间. 单位:mb
	 *
	 * @param dir 目录
	 * @return 对应磁盘的可用空间(单位:mb).
	 */
	public static long getAvailableSpaceMb(String dir) {
		long freeSpace = 0;
		try {
			StatFs statFs = new StatFs(dir);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Multiplies before dividing, so the bytes are exact and only the final result is
			// truncated. For example, 50,000 blocks of 4096 bytes give 204,800,000 bytes, which
			// becomes 195 MB after the two integer divisions. Any failure leaves 0.
			freeSpace = (blocks * blockSize) / 1024 / 1024;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return freeSpace;

	}

	/**
	 * 返回 指定目录所在储存设备的的容量
	 * @param path 目录路径
	 * @return 返回储存设备的空间, 以字节为单位 ret[0] : 总空间 ret[1] : 可用空间
	 * */
	public static long[] getStorageStats(String path) {
		// Both values stay 0 if StatFs fails, because the exception is swallowed.
		long ret[] = {0, 0};
		try {
			File file = new File(path);
			StatFs stat = new StatFs(file.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			ret[0] = totalBlocks * blockSize;
			ret[1] = availableBlocks * blockSize;
		} catch (Exception e) {

		}
		return ret;
	}

}
