package com.cx.comm.download;

public class DownloadTaskDb {
	public interface Table {
		String TABLE = "download_task";
		String _ID = "_id";
		String KEY = "key";
		String VERSION = "version";
		String URL = "url";
		String PATH = "path";
		String POSTFIX = "postfix"; // 保存文件的后缀
		String LENGTH = "length";
		String CURRENT = "current";
		String PROGRESS = "progress";
		String STATUS = "status";
		/**
		 * Holds one row per download, with no uniqueness on key. org, channel and preInstall have
		 * no columns.
		 */
		String CREATE = "CREATE TABLE " + TABLE + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY + " TEXT, "
				+ VERSION + " TEXT, "
				+ URL + " TEXT, "
				+ PATH + " TEXT, " + LENGTH + " BIGINT, "
				+ CURRENT + " BIGINT, " + PROGRESS + " INT, "
				+ STATUS + " INT, "
				+ POSTFIX + " VARCHAR(32) );";
	}
}
