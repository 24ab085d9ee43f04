package com.cx.comm.download;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

/**
 * String getters never return null: a null field is replaced by "" and stored back.
 */
public class DownloadBean implements Serializable{
	/**
	 * 下载Bean
	 */

	public final static int STATUS_DEFAULT = 0;
	/**
	 * DownloadTask reports these codes to its listeners. STATUS_FINISHED makes DownloadManager
	 * drop the task.
	 */
	public final static int STATUS_WAITING = 1;
	public final static int STATUS_STARTED = 2;
	public final static int STATUS_LOADING = 3;
	public final static int STATUS_SUCCESS = 4;
	public final static int STATUS_FINISHED = 5;
	public final static int STATUS_CANCELLED = 6;
	public final static int STATUS_ERROR = 7;
	public static final String POSTFIX_APK = ".apk";

	private String key;	//apkname
	private String version;
	private String url;
	private String path;	//本地保存全路径
	private String postfix; //保存文件的后缀名
	private long length;
	private long current;
	private int progress;
	private int status;
	private String org;
	private String channel;
	private boolean preInstall;

	/**
	 * 获取下载全路径
	 * key+"_" + version + postfix
	 * @param downloadPath
	 * @param downloadBean
	 * @return
	 */
	public static String gestDownloadPath(String downloadPath, DownloadBean downloadBean) {
		// An empty path falls back to the fixed download folder.
		if (TextUtils.isEmpty(downloadPath)) {
			downloadPath = "/sdcard/download/";
		}
		// Without a trailing separator the key would be glued onto the folder name.
		if (!downloadPath.endsWith(File.separator)) {
			downloadPath += File.separator;
		}
		File downFile = new File(downloadPath);
		if (!downFile.exists()) {
			// The mkdirs result is not checked, so the returned path may point into a folder that
			// does not exist.
			downFile.mkdirs();
		}

		// For example, "/sdcard/download", key "game", version "1.2" and postfix ".apk" give
		// "/sdcard/download/game_1.2.apk". The "_" is always present, and DownloadTask relies on
		// it.
		return new StringBuilder().append(downloadPath)
				.append(downloadBean.getKey())
				.append("_")
				.append(downloadBean.getVersion())
				.append(downloadBean.getPostfix())
				.toString();
	}

	public String getChannel() {
		return channel == null ? (channel = "") : channel;
	}

	public long getCurrent() {
		return current;
	}

	public String getKey() {
		return key == null ? (key="") : key;
	}

	public long getLength() {
		return length;
	}

	public String getOrg() {
		return org == null ? (org = "") : org;
	}

	public String getPath() {
		return  path == null ? (path="") : path;
	}

	public String getPostfix() {
		return postfix == null ? (postfix = "") : postfix;
	}

	public int getProgress() {
		// Clamps to 0..100 on read and stores the clamped value back.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		return progress;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url == null ? (url="") : url;
	}

	public String getVersion() {
		return version == null ? (version="") : version;
	}

	public boolean isPreInstall() {
		return preInstall;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public void setPreInstall(boolean preInstall) {
		this.preInstall = preInstall;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
